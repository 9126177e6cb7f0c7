/*
 * Filters assembler contigs: for each .fasta file in one input directory it reads all contigs,
 * orders their names by the coverage at the end of the name, highest first, and writes those
 * passing a length and coverage test to a .selectedcontigs.fasta file, printing a running total of
 * kept length. Before the loop it builds a MiniBWA, which loads a BWT, an FM index and a sparse
 * suffix array from a genome archive. MiniBWA also holds backward-search seed lookup and the
 * chaining of seed hits along a contig.
 */
package hu.garvotor.core.phag;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.aligner.bwa.FMIndexOnOccTable;
import hu.garvotor.core.aligner.bwa.SparseSuffixArray;
import hu.garvotor.core.aligner.bwa.SuffixIntervallum;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.genome.Genome;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A fasta fileokból azokat a contigokat tartja meg, amelyek 500-nál hosszabbak és 10x coverage felettiek, vagy 3000-nél hosszabbak
 */
public class CollectLargeCoverageContigs {

    public static void main(String[] args) {
        new CollectLargeCoverageContigs();
    }

    public CollectLargeCoverageContigs() {
        String input="w:\\OneDrive - Example Org\\BioInfo Data OD\\PhageProject\\210809\\non_removed_scaffolds\\";
        input="w:\\OneDrive - Example Org\\BioInfo Data OD\\PhageProject\\210809\\shotgun_scaffolds\\";
        input="y:\\delme5\\";
        input="w:\\OneDrive - Example Org\\BioInfo Data OD\\PhageProject\\210809\\metaspades_scaffolds\\";
        // Only this last assignment of input takes effect; the earlier ones are overwritten.
        input="w:\\OneDrive - Example Org\\BioInfo Data OD\\PhageProject\\210823\\";
        File[] fastas=new File(input).listFiles(new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String name) {

                return name.endsWith(".fasta");
            }
        });
        new MiniBWA("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\Klebsiella_pneumoniae\\Klebsiella pneumoniae - Klebsiella pneumoniae subsp pneumoniae ATCC 10031.zgenome");
        for (File f:fastas)
        {
            System.out.println("Start "+f);
            FastaReader reader=new FastaReader(f.getPath());
            reader.readAll();
            ArrayList<String> keys=new ArrayList<String>(reader.getContigs().keySet());
            // coverage szerint csökkenő sorrend
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    //NODE_921_length_2972_cov_15.04183
                    String[] t1=o2.split("_");
                    // t1 comes from o2 and t2 from o1, which reverses the order: for coverages
                    // 15.0 and 3.2 the call is Double.compare(3.2, 15.0) < 0, so the 15.0 contig
                    // sorts first. Each name must end in a parseable number after its last
                    // underscore.
                    String[] t2=o1.split("_");
                    return Double.compare(Double.parseDouble(t1[t1.length-1]), Double.parseDouble(t2[t2.length-1]));
                }
            });
            int length=0;
            // The output file takes the input name with .fasta replaced, e.g. a.fasta becomes
            // a.selectedcontigs.fasta.
            File out=new File("D:\\5\\"+f.getName().replaceAll(".fasta", ".selectedcontigs.fasta"));
            SimpleFileWriter w=new SimpleFileWriter(out, SimpleFileReader.FileReaderWriterType.PLAINTEXT);
            w.lineSeparator="\n";
            for (String key:keys)
            {
                String[] t1=key.split("_");
                // For NODE_921_length_2972_cov_15.04183, splitting on _ gives length 2972 at index
                // 3 and coverage 15.04183 as the last field.
                int curr=Integer.parseInt(t1[3]);
                double cov=Double.parseDouble(t1[t1.length-1]);
                ACGTSequence query=new ACGTSequence(reader.getContigs().get(key).toString());
                // && binds tighter than ||, so a contig is kept when it is over 500 long with
                // coverage over 10, or over 3000 long at any coverage: 2972 with coverage 15 is
                // kept, 2972 with coverage 5 is not, 3500 with coverage 1 is.
                if (curr>500&&cov>10 || curr>3000)
                {
                    // length sums the kept contig lengths and restarts at 0 for each file.
                    length+=curr;
                    
                    System.out.println(key+" "+length);
                    w.writeLn(">"+key);
                    w.writeLn(query.toString());
                }
            }
            w.close();
            System.out.println("------------");
        }
        
    }

    /**
     * Holds an FM index over one genome's BWT, loaded on construction, and uses it for exact
     * backward search of query seeds and for chaining seed hits per contig.
     */
    public class MiniBWA
    {
        /**
         * Suffix interval over the whole BWT, 0 to its text size, from which each backward search
         * starts.
         */
        SuffixIntervallum whooleIntervallum;
        ACGTSequence bwt;
        FMIndexOnOccTable forwardIndex;
        SparseSuffixArray ssa;
        int maxInsertSize=700;
        public File genomeFile;
        Genome genome;
        /**
         * Minimum seed span kept by collectIntervalls; as a field it is 0 unless set, and then
         * every seed passes.
         */
        short seedLength;
        /**
         * Bases by which a hit's start is pulled left before the overlap test that joins it to a
         * chain.
         */
        int collectIntervallum=100;
        
        public MiniBWA(String genomePath)
        {
            genome=new Genome(genomePath);
            loadToMapping();
        }
        
        /**
         * Walks backward through the query from the i-th last position, narrowing the suffix
         * interval one base at a time with backwardSearch until it empties or position 0 is
         * passed; length counts the bases matched. It returns at once when one walk matches as
         * many bases as query.length().
         */
        public HashMap<Long,short[]> searchSeeds(HashMap<Long, Long> hash,ACGTSequence query,short seedlength)
        {
            HashMap<Long, short[]> ret=new HashMap<Long, short[]>();
            // Positions are held in short, so they only represent query indexes up to 32767.
            short temp=(short) (query.textSize()-1);
            // The loop runs query.length() - seedlength times, e.g. a 20-base query with
            // seedlength 5 tries 15 starting positions.
            for (int i=0;i<query.length()-seedlength;i++)
            
            {
                short remainingPosition=(short) (temp-i);
                short length=0;
                SuffixIntervallum előző=this.whooleIntervallum;
                // visszafelé keresés, amíg az intervallum nem üres
                while(remainingPosition>-1)
                {
                    SuffixIntervallum aktuális = forwardIndex.backwardSearch(query.getACGT(remainingPosition), előző);

                    if (aktuális.isEmpty())
                    {
                        break;
                    }

                    előző = aktuális;
                    remainingPosition--;
                    length++;
                }
                if (length == query.length())
                {
                    return ret;
                }
            }
            return ret;
        }

        
        /**
         * Turns seed hits, keyed by genome-wide offset with a read span of start and end, into
         * per-contig chains: each kept hit becomes {contig position, contig position + span, read
         * start, read end, 0}. Hits are sorted by contig position, then read start, and
         * consecutive hits join the current chain while they stay close and move forward in both
         * genome and read.
         */
        public HashMap<String,ArrayList<ArrayList<int[]>>> collectIntervalls(HashMap<Long,short[]> starts)
        {
            HashMap<String, ArrayList<int[]>> intervalls=new HashMap<String, ArrayList<int[]>>();
            HashMap<String, ArrayList<ArrayList<int[]>>> finalIntervalls=new HashMap<String, ArrayList<ArrayList<int[]>>>();
            int count=0;
            for (long k:starts.keySet())
            {
                short[] readPos=starts.get(k);
                int length=(readPos[1]-readPos[0]);
                // Spans shorter than seedLength are dropped before any contig lookup.
                if (length>=seedLength) {
                    String contig=genome.sequenceBoundenary.getChrFromOffset(k);
                    // The contig's start offset is subtracted and 1 added, so an offset equal to
                    // that start gives position 1.
                    int genomePos=(int) (k-genome.sequenceBoundenary.getAktuálisOffsetFromChr(contig)+1);
                    if (!intervalls.containsKey(contig)) intervalls.put(contig, new ArrayList<int[]>());
                    intervalls.get(contig).add(new int[] {genomePos,genomePos+length,readPos[0],readPos[1],0});
                }
                count++;
            }
            
            for (String chrKey:intervalls.keySet())
            {
                ArrayList<int[]> currIntervalls=intervalls.get(chrKey);
                Collections.sort(currIntervalls, new Comparator<int[]>() {
                    
                    @Override
                    public int compare(int[] o1, int[] o2) {
                        if (o1[0]==o2[0])
                        {
                            return Integer.compare(o1[2], o2[2]);
                        }
                        return Integer.compare(o1[0], o2[0]);
                    }
                });
                ArrayList<ArrayList<int[]>> currFinalIntervalls=new ArrayList<ArrayList<int[]>>();
                ArrayList<int[]> newList=new ArrayList<int[]>();
                // egymást követő, átfedő intervallumok csoportosítása
                for (int c=0;c<currIntervalls.size();c++)
                {
                    boolean found=false;
                    if (newList.isEmpty())
                    {
                        found=true;
                    }
                    else 
                    {
                        int newI=newList.size()-1;
                        // A hit joins when its genome and read intervals, each with the start
                        // moved left by collectIntervallum, overlap those of the chain's last hit,
                        // it ends later in both, and it starts later in the read. With last hit
                        // {1000,1030,0,30}, hit {1050,1080,50,80} tests [950,1080] against
                        // [1000,1030] and [-50,80] against [0,30], and it joins; hit
                        // {1200,1230,...} tests [1100,1230], misses, and starts a new chain.
                        if (Core_Utils.isOverlapping(newList.get(newI)[0],newList.get(newI)[1],currIntervalls.get(c)[0]-collectIntervallum, currIntervalls.get(c)[1])&&
                                Core_Utils.isOverlapping(newList.get(newI)[2],newList.get(newI)[3],currIntervalls.get(c)[2]-collectIntervallum, currIntervalls.get(c)[3])&&
                                newList.get(newI)[3]<currIntervalls.get(c)[3]&&newList.get(newI)[1]<currIntervalls.get(c)[1]&&
                                newList.get(newI)[2]<currIntervalls.get(c)[2])
                        {
                            found=true;
                        }
                    }
                    
                    if (!found)
                    {
                        if (!newList.isEmpty()) currFinalIntervalls.add(newList);
                        newList=new ArrayList<int[]>();
                    }
                    newList.add(currIntervalls.get(c));
                }
                 // The last open chain is saved after the loop, since no later hit closes it.
                 if (!newList.isEmpty()) currFinalIntervalls.add(newList);
                
                 finalIntervalls.put(chrKey, currFinalIntervalls);
            }
            return finalIntervalls;
        }

        /**
         * Loads the genome's BWT and sparse suffix array from the entries genome.bwt and
         * genome.ssa, builds the checkpointed occurrence index from the BWT, and prints total and
         * used heap after each step. It runs only while bwt is null, so a repeat call does nothing
         * once bwt is set, even if a later step then failed.
         */
        public void loadToMapping()
        {
            if (bwt==null) 
            {
                String tag="genome.";
                String ssaTag=tag+"ssa";
                String bwtTag=tag+"bwt";
                // Both entry streams are closed once loaded, or on an error.
                try (InputStream bwtStream=genome.getInputStreamFromEntry(bwtTag); InputStream ssaStream=genome.getInputStreamFromEntry(ssaTag)) {
                    Runtime instance = Runtime.getRuntime();
                    System.out.println("Before BWT");
                    System.out.println("Total Memory: " + Core_Utils.humanReadableByteCount(instance.totalMemory(),true));
                    System.out.println("Used Memory: " + Core_Utils.humanReadableByteCount(instance.totalMemory() - instance.freeMemory(),true));
                    bwt=ACGTSequence.loadFrom(new DataInputStream(bwtStream));
                    System.out.println("\nBWT loaded");
                    System.out.println("Total Memory: " + Core_Utils.humanReadableByteCount(instance.totalMemory(),true));
                    System.out.println("Used Memory: " + Core_Utils.humanReadableByteCount(instance.totalMemory() - instance.freeMemory(),true));

                    // The index needs bwt loaded first, and its size argument is the BWT's text
                    // size.
                    forwardIndex=new FMIndexOnOccTable(bwt, Genome.CHECKPONTSIZE, bwt.textSize());
                    System.out.println("\nIndex (checkpoints) loaded");
                    System.out.println("Total Memory: " + Core_Utils.humanReadableByteCount(instance.totalMemory(),true));
                    System.out.println("Used Memory: " + Core_Utils.humanReadableByteCount(instance.totalMemory() - instance.freeMemory(),true));
                    
                    // whooleIntervallum is set only after bwt exists, as its end is
                    // bwt.textSize().
                    whooleIntervallum=new SuffixIntervallum(0, bwt.textSize());

                    ssa=SparseSuffixArray.loadFrom(new DataInputStream(ssaStream));
                    System.out.println("\nSparseSuffixArray (SSA sample) loaded");
                    System.out.println("Total Memory: " + Core_Utils.humanReadableByteCount(instance.totalMemory(),true));
                    System.out.println("Used Memory: " + Core_Utils.humanReadableByteCount(instance.totalMemory() - instance.freeMemory(),true));
                    
                    
                } catch (Exception ex)
                {
                    // Errors are printed, not thrown, so the caller goes on with any fields not
                    // yet set left null.
                    System.out.println("Error in loading genome to mapping: "+ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

        
    }
}
