/*
 * Splits paired FASTQ reads into one gzip file per taxon, using a per-read classification table.
 * Classified rows in each ".tsv.gz" are indexed by four integers taken from the read name. Each
 * lane's R1/R2 files are then read by eight workers, which look up every pair and append both
 * mates to its taxon's file. The key map, the writer map and both readers are shared by the
 * workers, and the task's lock guards reads and writes.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.MultiDimensionMap;
import hu.garvotor.core.blast.NCBI_Taxonomy;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.processmanager.ParallelTaskBasic;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

public class SplitFastqByKmer {

    public static void main(String[] args) {
      new SplitFastqByKmer();
    }

    public SplitFastqByKmer() {
        String tsvfolder="y:\\Kraken Output\\6 minta\\";
        String fastq="y:\\Kraken Output\\6 minta\\Fastq\\";
        String out="y:\\Kraken Output\\6 minta\\FastqOut\\";

        // The static taxonomy folder is assigned before getNames and getNodes are called.
        NCBI_Taxonomy ncbi=new NCBI_Taxonomy();
        NCBI_Taxonomy.taxonomyFolder="d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Taxonomy\\2021-02-09\\";
        ncbi.getNames();
        ncbi.getNodes();

        File[] files=new File(tsvfolder).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".tsv.gz");
            }
        });
        String name;
        for (File f:files) {
            name=f.getName();
            // The sample name is the part before "-raw", for example "S1-raw.tsv.gz" gives "S1". A
            // name without "-raw" makes indexOf return -1 and substring throw.
            name=name.substring(0,name.indexOf("-raw"));
            System.out.println(name);
            splitFile(f,fastq,out);
        }

    }

    public void splitFile(File tsv,String fastqFolder,String out) {

        HashMap<Integer,SimpleFileWriter> writers=new HashMap<>();
        MultiDimensionMap hashes=new MultiDimensionMap();
        SimpleFileReader reader = new SimpleFileReader(tsv);
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            // Only rows starting with "C" are indexed. Column 3 holds the taxid, and rows with
            // taxid 9606 are left out, so those reads are never written.
            if (line.startsWith("C")) {
                String[] temp = line.split("\t");

                if (temp[2].equals("9606")) {
                    continue;
                }

                String[] coords = temp[1].split(":");
                // The key is fields 3 to 6 of the colon-split read ID. For example,
                // "A:1:B:2:1101:1000:2000" gives {2, 1101, 1000, 2000}. The FASTQ header below is
                // keyed the same way so the two can be matched.
                Object[] key = new Object[]{Integer.parseInt(coords[3]), Integer.parseInt(coords[4]), Integer.parseInt(coords[5]), Integer.parseInt(coords[6])};
                // If two rows share a key, the later taxid replaces the earlier one.
                hashes.put(key, Integer.parseInt(temp[2]));
            }
        }
        reader.close();
        String name=tsv.getName();
        name=name.substring(0,name.indexOf("-raw"));
        int i=1;
        String outFolder=out+File.separator+name+File.separator;
        new File(outFolder).mkdirs();
        File read1,read2;

        while (true) {
            // Lanes are tried as L001, L002 and so on. The loop ends at the first missing R1 file,
            // while R2 is only assumed to exist.
            read1=new File(fastqFolder+name+"_L00"+i+"_R1_001.fastq.bgzf");
            if (!read1.exists()) {
                break;
            }
            read2=new File(fastqFolder+name+"_L00"+i+"_R2_001.fastq.bgzf");
            i++;
            System.out.println(read1+" "+read1.exists());
            SimpleFileReader reader1 = new SimpleFileReader(read1);
            SimpleFileReader reader2 = new SimpleFileReader(read2);

            new ParallelTaskBasic(8) {
                // The readers are closed once every worker has ended.
                @Override
                public void allDone() {
                    reader1.close();
                    reader2.close();
                }

                @Override
                public Runnable workingThread() {
                    return new Runnable () {

                        @Override
                        public void run() {
                            while (true) {
                                FastqRead r1,r2;
                                // Both mates are taken under one lock so a pair stays together.
                                // Without it, two threads could each get the R1 of one pair and
                                // the R2 of another.
                                synchronized(lock) {
                                    r1 = reader1.getOneRead();
                                    r2 = reader2.getOneRead();
                                }
                                // Only R1 is checked for end of input. R2 is expected to run out
                                // at the same time.
                                if (r1 == null) {
                                    break;
                                }
                                synchronized (lock) {
                                    // The progress check runs under the lock, and the flag is
                                    // reset right after printing, so each update is printed once.
                                    if (reader1.isUpdateable()) {
                                        if (inMainThread()) {
                                            System.out.println(reader1.getProcent());
                                            reader1.setUnUpdateable();
                                        }
                                    }
                                }

                                // The header is split on both ':' and space, so text after the
                                // first space cannot join the last coordinate. For
                                // "A:1:B:2:1101:1000:2000 1:N:0", coords[6] is "2000".
                                String[] coords = r1.header.split(":| ");
                                Object[] key = new Object[]{Integer.parseInt(coords[3]), Integer.parseInt(coords[4]), Integer.parseInt(coords[5]), Integer.parseInt(coords[6])};
                                if (hashes.contains(key)) {
                                    int taxon = (Integer) hashes.get(key);
                                    synchronized(lock) {
                                        // A taxon's writer is created the first time one of its
                                        // reads appears. Creating and writing both happen under
                                        // the lock so two threads cannot open the same file, and
                                        // so R1 and R2 stay adjacent in the interleaved output.
                                        if (!writers.containsKey(taxon)) {
                                            writers.put(taxon, new SimpleFileWriter(outFolder+taxon+"_L001_R1_001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ));
                                        }
                                        writers.get(taxon).writeLn(r1.toString());
                                        writers.get(taxon).writeLn(r2.toString());
                                    }

                                }

                            }
                        }
                    };
                }
            };

        }

        // Writers are closed only after every lane is done, so one taxon's file gathers reads from
        // all lanes.
        for (SimpleFileWriter w:writers.values()) {
            w.close();
        }

    }

}
