/*
 * Finds where plasmid insert boundaries land on a bacterial genome and reports the stretches
 * between them as candidate open reading frames. searchSiteFastq and findType screen paired FASTQ
 * reads: whole-plasmid reads are blanked out, and the rest are searched for the two flanking
 * sequences. analiseIntegrationSites then reads a BAM whose read names carry "#"-separated site
 * tags. It groups those tags by contig, position and type, merges positions no more than three
 * bases apart, and pairs each site with a downstream partner in findOtherEnd. findOtherEnd
 * annotates each pair against GTF CDS and exon records and translates it before writing a
 * tab-separated row.
 */
package hu.garvotor.core.integration;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.LongCounter;
import hu.garvotor.core.MultiDimensionMap;
import hu.garvotor.core.aligner.sw.BitParallelSmithWaterman;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.genome.AminoAcidAnnotation;
import hu.garvotor.core.genome.AminoAcidDictionary;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.processmanager.ParallelTaskBasic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

public class IntegrationSites {
    /**
     * The two flanking sequences that searches look for; the enum below wraps each one as an
     * ACGTSequence.
     */
    static String startSequence = "aaaatttatttgctttgtgagcggataacaattataatagattcaattgtgagcggataacaatttcacacagaattcattaaagaggagaaattaactatgagaggatctcaccatcaccatcaccatacggatccggccctgagggcc";
    static String endSequence = "ggcctatgcggccgctaagggtcgacctgcagccaagcttaattagctgagcttggactcctgttgatagatccagtaatgacctcagaactccatctggatttgttcagaacgctcggttgccgccgggcgttttttattggtgagaat";

    /**
     * Tallies of read outcomes keyed by label; worker threads change it only inside the shared
     * lock, and the progress printout shows it.
     */
    Counter<String> counts = new Counter<>();
    /**
     * Site types searched for by findType; searchSiteFastq fills both lists, so findType must not
     * run before it.
     */
    ArrayList<IntegrationSitesType> startSite;
    ArrayList<IntegrationSitesType> endSite;

    /**
     * GTF features grouped by contig name, filled by analiseIntegrationSites and read by
     * findOtherEnd, which therefore needs the GTF pass to have run first.
     */
    HashMap<String, ArrayList<CDSFeature>> cds;
    HashMap<String, ArrayList<ExonFeature>> exons;
    AminoAcidDictionary amino;


    /** A kereshető integrációs hely szekvenciák és neveik. */
    public enum IntegrationSitesType {
        /**
         * FS wraps the start flank and FE the end flank; name is the label printed and counted by
         * searchSite.
         */
        FS(new ACGTSequence(startSequence), "FS"),
        FE(new ACGTSequence(endSequence), "FE");


        ACGTSequence seq;

        String name;
        IntegrationSitesType(ACGTSequence seq, String name) {
            this.seq = seq;
            this.name = name;
        }
    }


    /**
     * Constructing the object starts the whole BAM analysis, so main needs no further call.
     */
    public static void main(String[] args) {
        new IntegrationSites();

    }

    /**
     * Tiles the first plasmid contig into 100-base pseudo-reads, one for each one-base offset, so
     * the plasmid can be aligned like sequencing data.
     */
    public void mapPlasmidToGenome() {
        FastaReader plasmid = new FastaReader("w:\\Genomes\\pCA24N notI self with integration site mod.fasta");
        plasmid.readAll();
        ACGTSequence plasmidReference = new ArrayList<>(plasmid.getContigs().values()).get(0);


        SimpleFileWriter w = new SimpleFileWriter("w:\\FASTQ\\-= Fastq 2020 =-\\NextSeq-2020-12-09\\PalCsOut\\Plasmid_reads_S0_L1_R1_0001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
        // The bound excludes the window that starts at length-100; for a 5000-base plasmid, reads
        // start at offsets 0 to 4899.
        for (int i = 0; i < plasmidReference.length()-100; i++) {
            ACGTSequence read = plasmidReference.subSequence(i, i + 100);
            // The read name is the start offset, and the quality string is 100 'A' characters so
            // that its length matches the sequence.
            FastqRead r = new FastqRead("" + i, read.toString(), "+", Core_Utils.pad("", 100, 'A'));
            w.writeLn(r.toString());
        }
        w.close();

    }

    /**
     * Runs analiseIntegrationSites on a fixed BAM, genome FASTA and GTF.
     */
    public IntegrationSites() {
        String genome = "w:\\Genomes\\Escherichia_coli_str_k_12_substr_mg1655.ASM584v2.dna.toplevel.fa.gz";
        String gtf = "w:\\Genomes\\Escherichia_coli_str_k_12_substr_mg1655.ASM584v2.43.gtf.gz";

        analiseIntegrationSites("y:\\temp workspace\\2021-03-31\\PalCs\\SUL.bam", genome, gtf);

    }



    /**
     * Loads the genome and GTF, collects tagged read positions from the BAM, merges nearby ones,
     * then pairs and annotates them. The output goes to the BAM path with its last four characters
     * replaced by " integrations.csv".
     */
    public void analiseIntegrationSites(String file, String genomeFile, String gtfFile) {
        amino = new AminoAcidDictionary();
        BamTools bam = new BamTools(file);
        FastaReader genome = new FastaReader(genomeFile);
        // The genome must be fully read here because findOtherEnd later pulls sequence slices from
        // it.
        genome.setUseSpace(true);
        genome.readAll();
        System.out.println(genome.getContigs().keySet());


        cds = new HashMap<>();
        exons = new HashMap<>();
        SimpleFileReader reader = new SimpleFileReader(gtfFile);
        Counter<Integer> cdsL = new Counter<>();
        // Reads the GTF one line at a time: column 0 is the contig, 2 the feature type, 3 and 4
        // the coordinates, and 8 the attributes; lines starting with "#" are skipped.
        while (true) {
            String line = reader.readLine();
            if (line == null) break;
            if (line.startsWith("#")) continue;

            String[] temp = line.split("\t");
            if (temp[2].equals("CDS")) {
                // Drops the last character of the attribute column and splits on "; " into
                // key/value pairs with quotes removed. For example, gene_name "abcD"; becomes
                // gene_name -> abcD. Every CDS and exon line needs exon_number, or parseInt fails
                // on the missing value.
                String features = temp[8].substring(0, temp[8].length() - 1);
                String[] t = features.split("; ");
                HashMap<String, String> featuresMap = new HashMap<>();
                for (String curr : t) {
                    String[] c = curr.split(" ", 2);
                    featuresMap.put(c[0], c[1].replaceAll("\"", ""));
                }

                if (!cds.containsKey(temp[0])) cds.put(temp[0], new ArrayList<>());
                cdsL.increment(Integer.parseInt(temp[4]) - Integer.parseInt(temp[3]) + 1);
                cds.get(temp[0]).add(new CDSFeature(Integer.parseInt(temp[3]), Integer.parseInt(temp[4]), featuresMap.get("gene_name"), featuresMap.get("protein_id"), Integer.parseInt(featuresMap.get("exon_number"))));
            }
            if (temp[2].equals("exon")) {
                String features = temp[8].substring(0, temp[8].length() - 1);
                String[] t = features.split("; ");
                HashMap<String, String> featuresMap = new HashMap<>();
                for (String curr : t) {
                    String[] c = curr.split(" ", 2);
                    featuresMap.put(c[0], c[1].replaceAll("\"", ""));
                }

                if (!exons.containsKey(temp[0])) exons.put(temp[0], new ArrayList<>());
                exons.get(temp[0]).add(new ExonFeature(Integer.parseInt(temp[3]), Integer.parseInt(temp[4]), featuresMap.get("gene_name"), Integer.parseInt(featuresMap.get("exon_number"))));
            }
        }
        reader.close();
        System.out.println("GTF olvasása kész");


        // sites is a nested map: contig, then alignment position, then tag type, leading to a list
        // of tag strings. Later loops rely on this by casting sites.get(chr) to a
        // MultiDimensionMap.
        SAMRecordIterator it = bam.getAllReadIterator();
        MultiDimensionMap sites = new MultiDimensionMap();

        SimpleFileWriter writer = new SimpleFileWriter(file.substring(0, file.length() - 4) + " integrations.csv", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
        while (it.hasNext()) {
            SAMRecord rec = it.next();
            // An unmapped read has no contig (null), or a contig of "*".
            if (rec.getContig() == null || rec.getContig().equals("*")) continue;
            String name = rec.getReadName();
            // Only reads whose names contain "#" carry site tags. Everything after the first "#"
            // is split into tags of the form TYPE;strand;..., and the second field is compared
            // with the text of the negative-strand flag.
            if (!name.contains("#")) continue;

            name = name.substring(name.indexOf("#") + 1);
            for (String t : name.split("#")) {
                String[] temp = t.split(";");
                Object[] key;

                // Picks which aligned end marks the site. For an END tag whose strand field equals
                // the read's negative-strand flag, the alignment start is used; otherwise the
                // alignment end is used. Any other tag type uses the reverse choice.
                if (temp[0].equals("END")) {
                    if (("" + temp[1]).equals("" + rec.getReadNegativeStrandFlag()))
                        key = new Object[]{rec.getContig(), rec.getAlignmentStart(), temp[0]};
                    else
                        key = new Object[]{rec.getContig(), rec.getAlignmentEnd(), temp[0]};

                } else {

                    if (!("" + temp[1]).equals("" + rec.getReadNegativeStrandFlag()))
                        key = new Object[]{rec.getContig(), rec.getAlignmentStart(), temp[0]};
                    else
                        key = new Object[]{rec.getContig(), rec.getAlignmentEnd(), temp[0]};
                }

                // Each tag at a key gets the read's NM attribute appended after a ";", so a list's
                // size is the number of supporting tags.
                if (!sites.contains(key)) sites.put(key, new ArrayList<>());

                ArrayList<String> value = (ArrayList<String>) sites.get(key);
                value.add(t + ";" + rec.getAttribute("NM"));
            }
        }

        // Repeats full passes until one pass merges nothing. Each collectPositions call merges at
        // most one neighbour, so clusters wider than one hop need several passes.
        while (true) {
            ArrayList<String> contigKeys = new ArrayList<>(sites.keySet());
            boolean modified = false;
            for (String chr : contigKeys) {
                MultiDimensionMap contig = (MultiDimensionMap) sites.get(chr);
                ArrayList<Integer> startKeys = new ArrayList<>(contig.keySet());
                Collections.sort(startKeys);
                for (int position : startKeys) {
                    modified |= collectPositions(chr, position, "START", sites);
                    modified |= collectPositions(chr, position, "END", sites);
                }
            }

            if (modified) continue;
            break;
        }


        // The header columns must stay in step with the order of parts.add calls in findOtherEnd.
        ArrayList<String> parts = new ArrayList<>();
        parts.add("Contig");
        parts.add("Start");
        parts.add("End");
        parts.add("Cds length");
        parts.add("Frame");
        parts.add("#S site");
        parts.add("#E site");
        parts.add("avg coverage");
        parts.add("Annoted CDS");
        parts.add("Annoted protein");
        parts.add("Annoted CDS identity");
        parts.add("Annoted CDS percent");
        parts.add("Annoted exon");
        parts.add("Annoted exon identity");
        parts.add("Annoted exon percent");
        parts.add("Strand");
        parts.add("CDS");
        parts.add("Protein");

        writer.writeLn(String.join("\t", parts));


        // For each contig, per-base coverage comes from the BAM. Each START group is paired with
        // END groups to its right, and each END group with START groups.
        ArrayList<String> contigKeys = new ArrayList<>(sites.keySet());
        int index = 0;
        for (String chr : contigKeys) {
            LongCounter<Integer> coverage = bam.getCoverageOnchr(chr);
            MultiDimensionMap contig = (MultiDimensionMap) sites.get(chr);
            ArrayList<Integer> startKeys = new ArrayList<>(contig.keySet());
            Collections.sort(startKeys);
            for (int key : startKeys) {
                ArrayList<String> starts = new ArrayList<>();
                ArrayList<String> ends = new ArrayList<>();
                // A position can hold START tags, END tags or both; a missing type leaves an empty
                // list, so the console line prints 0 for it.
                if (contig.contains(new Object[]{key, "START"})) {
                    starts = (ArrayList<String>) contig.get(new Object[]{key, "START"});
                    findOtherEnd(chr, key, starts, contig, coverage, "END", writer, genome);
                }
                if (contig.contains(new Object[]{key, "END"})) {
                    ends = (ArrayList<String>) contig.get(new Object[]{key, "END"});
                    findOtherEnd(chr, key, ends, contig, coverage, "START", writer, genome);
                }
                System.out.println(index + "\t" + key + " START: " + starts.size() + " END " + ends.size());
                index++;
            }
        }


        writer.close();
    }

    /** A legfeljebb 3 bázisnyira lévő azonos típusú helyeket a nagyobb csoportba vonja össze. */
    public boolean collectPositions(String chr, int position, String type, MultiDimensionMap sites) {
        // Looks one to three bases to the right of position for a group of the same type. The
        // first one found is merged and the call returns true right away. Example: 100 START with
        // 5 tags and 102 START with 2 tags leads to 102's tags being added to 100 and 102 being
        // removed.
        Object[] first = new Object[]{chr, position, type};
        if (sites.contains(first)) {
            ArrayList<String> starts = (ArrayList<String>) sites.get(first);
            for (int i = position + 1; i <= position + 3; i++) {
                Object[] second = new Object[]{chr, i, type};
                if (!sites.contains(second)) continue;

                ArrayList<String> startsN = (ArrayList<String>) sites.get(second);
                // Only a strictly larger group absorbs the other. With equal sizes the group
                // further to the right wins and the one at position is removed.
                if (starts.size() > startsN.size()) {
                    starts.addAll(startsN);
                    sites.remove(second);
                    return true;
                } else {
                    startsN.addAll(starts);
                    sites.remove(first);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prints the START and END tag counts at each position of each contig in ascending position
     * order, without changing sites.
     */
    public void printData(MultiDimensionMap sites) {
        int index = 0;
        ArrayList<String> contigKeys = new ArrayList<>(sites.keySet());
        for (String chr : contigKeys) {
            MultiDimensionMap contig = (MultiDimensionMap) sites.get(chr);
            ArrayList<Integer> startKeys = new ArrayList<>(contig.keySet());
            Collections.sort(startKeys);
            for (int key : startKeys) {
                ArrayList<String> starts = new ArrayList<>();
                ArrayList<String> ends = new ArrayList<>();
                if (contig.contains(new Object[]{key, "START"})) {
                    starts = (ArrayList<String>) contig.get(new Object[]{key, "START"});
                }
                if (contig.contains(new Object[]{key, "END"})) {
                    ends = (ArrayList<String>) contig.get(new Object[]{key, "END"});
                }
                System.out.println(index + " " + key + " START: " + starts.size() + " END " + ends.size());
                index++;
            }
        }
    }

    /**
     * Walks right from start one base at a time while coverage has an entry for the position. At
     * every position holding a group of type find, it builds an annotated row. The walk goes on
     * after writing, so one site can pair with several partners within the same covered stretch.
     */
    public void findOtherEnd(String chr, int start, ArrayList<String> starts, MultiDimensionMap contig, LongCounter<Integer> coverage, String find, SimpleFileWriter writer, FastaReader genome) {
        // currCov sums coverage from start through the current end and is used for the average
        // coverage column.
        int end = start + 1;
        long currCov = coverage.value0(start);
        while (true) {
            currCov += coverage.value0(end);
            // The walk stops at the first position with no coverage entry, so partners are only
            // searched within one continuous covered run.
            if (!coverage.containsKey(end)) break;
            if (!contig.contains(new Object[]{end, find})) {
                end++;
                continue;
            }

            ArrayList<String> ends = (ArrayList<String>) contig.get(new Object[]{end, find});
            // Both ends are counted in the length. Example: start 1000 and end 1299 give 300 bases
            // and frame 300 % 3 = 0.
            int cdslength = end - start + 1;
            int frame = cdslength % 3;

            ArrayList<String> parts = new ArrayList<>();
            parts.add(chr);
            parts.add(Integer.toString(start));
            parts.add(Integer.toString(end));
            parts.add(Integer.toString(cdslength));
            parts.add(Integer.toString(frame));
            parts.add(Integer.toString(starts.size()));
            parts.add(Integer.toString(ends.size()));


            // Average coverage over the pair, rounded to two decimals, with the decimal point
            // replaced by a comma. For example, 12.5 is written as 12,5.
            double avgCoverage = Core_Utils.round((double) currCov / (double) (cdslength), 2);
            parts.add(("" + avgCoverage).replaceAll(Pattern.quote("."), ","));
            String CDS = "";
            String protein = "";
            String overlaps = "";
            String overlapsPercent = "";

            double best = 0;
            // A contig without CDS entries has an empty list.
            for (CDSFeature curr : cds.getOrDefault(chr, new ArrayList<>())) {
                // Among overlapping CDS records, keeps the one with the highest overlap ratio;
                // with strict > the earlier record wins ties. The percent column holds ratio2,
                // computed from the pair length rather than the overlap.
                if (Core_Utils.isOverlapping(start, end, curr.from, curr.to)) {
                    int overlap = Core_Utils.getOverlapping(start, end, curr.from, curr.to) + 1;
                    // orig is curr.to - curr.from - 2. For a CDS at 101..400, orig is 297, so an
                    // overlap of 297 gives 100%.
                    int orig = curr.to - curr.from - 2;
                    double ratio = Core_Utils.round((double) overlap / (double) orig * 100.0, 2);
                    double ratio2 = Core_Utils.round((double) cdslength / (double) orig * 100.0, 2);

                    if (ratio > best) {
                        CDS = curr.gene + " exon" + curr.exon;
                        protein = curr.protein;
                        overlaps = overlap + "/" + orig;
                        overlapsPercent = ("" + ratio2).replaceAll(Pattern.quote("."), ",");
                        best = ratio;
                    }
                }
            }
            parts.add(String.join(", ", CDS));
            parts.add(String.join(", ", protein));
            parts.add(String.join(", ", overlaps));
            parts.add(String.join(", ", overlapsPercent));


            String exon = "";
            String exonoverlaps = "";
            String exonoverlapsPercent = "";
            double exonbest = 0;
            // Exon annotation is looked up only when no CDS reached more than 90% overlap;
            // otherwise the three exon columns stay empty.
            if (best <= 90) {
                for (ExonFeature curr : exons.getOrDefault(chr, new ArrayList<>())) {
                    if (Core_Utils.isOverlapping(start, end, curr.from, curr.to)) {
                        int overlap = Core_Utils.getOverlapping(start, end, curr.from, curr.to) + 1;
                        int orig = curr.to - curr.from - 2;
                        double ratio = Core_Utils.round((double) overlap / (double) orig * 100.0, 2);
                        double ratio2 = Core_Utils.round((double) cdslength / (double) orig * 100.0, 2);

                        if (ratio > exonbest) {
                            exon = curr.gene + " exon" + curr.exon;
                            exonoverlaps = overlap + "/" + orig;
                            exonoverlapsPercent = ("" + ratio2).replaceAll(Pattern.quote("."), ",");
                            exonbest = ratio;
                        }
                    }
                }
            }
            parts.add(String.join(", ", exon));
            parts.add(String.join(", ", exonoverlaps));
            parts.add(String.join(", ", exonoverlapsPercent));


            boolean reverse = false;
            // Pairs found while looking for END partners are marked "-" and their sequence is
            // reverse-complemented; START partners give "+".
            if (find.endsWith("END")) {
                parts.add("-");
                reverse = true;
            } else {
                parts.add("+");
            }

            // Alignment positions are 1-based, so both bounds are shifted down by one before
            // slicing the genome.
            ACGTSequence ref = genome.getSequence(chr, start - 1, end - 1);

            if (reverse) ref = ref.reverseComplement();

            parts.add(ref.toString());
            String prot = "";
            int tga = 0;
            int stopnr = 0;
            // Translates the first frame codon by codon, keeping a separate count of TGA triplets
            // next to the count of '*' symbols.
            for (int i = 0; i < ref.length() / 3; i++) {
                ACGTSequence triplet = ref.subString(i * 3, i * 3 + 3);
                if (triplet.toString().equals("TGA")) tga++;
                AminoAcidAnnotation aa = amino.hármaskódKeresés(triplet);
                if (aa.jele == '*') stopnr++;
                prot += aa.jele;
            }
            // A frame counts as stopped only when '*' codons outnumber TGA triplets. Example: two
            // '*' of which one is TGA gives 2 - 1 = 1, so the frame is stopped.
            boolean stop = (stopnr - tga) > 0;
            boolean stopContinue = false;
            if (stop) {
                // a másik két leolvasási keretet is megnézi
                String prot1 = "";
                String prot2 = "";

                int tga1 = 0;
                int stopnr1 = 0;
                int tga2 = 0;
                int stopnr2 = 0;
                for (int i = 0; i < ref.length() / 3; i++) {
                    try {
                        // In frames 1 and 2 the last triplet reaches past ref's end. For a
                        // 300-base ref, frame 2's last codon spans 299 to 302. An exception from
                        // such a triplet is caught, and only that codon is dropped.
                        ACGTSequence triplet = ref.subString(i * 3 + 1, i * 3 + 3 + 1);
                        if (triplet.toString().equals("TGA")) tga1++;
                        AminoAcidAnnotation aa = amino.hármaskódKeresés(triplet);
                        prot1 += aa.jele;
                        if (aa.jele == '*') stopnr1++;
                    } catch (Exception ignored) {
                    }
                }
                boolean stop1 = (stopnr1 - tga1) > 0;

                for (int i = 0; i < ref.length() / 3; i++) {
                    try {
                        ACGTSequence triplet = ref.subString(i * 3 + 2, i * 3 + 3 + 2);
                        if (triplet.toString().equals("TGA")) tga2++;
                        AminoAcidAnnotation aa = amino.hármaskódKeresés(triplet);
                        prot2 += aa.jele;
                        if (aa.jele == '*') stopnr2++;
                    } catch (Exception ignored) {
                    }
                }

                boolean stop2 = (stopnr2 - tga2) > 0;
                // stopContinue is set only when all three frames are stopped; such a pair is never
                // written.
                if (stop && stop1 && stop2) stopContinue = true;


                // When the first frame is stopped, the Protein column holds whichever shifted
                // frame or frames are open, in frame order. Otherwise it holds the first frame's
                // translation.
                if (!stop1) {
                    parts.add(prot1);
                }

                if (!stop2) {
                    parts.add(prot2);
                }
            } else {
                parts.add(prot);
            }

            // A row is written only if both tag counts are at least 1% of average coverage, the
            // pair is longer than 15 bases, and some frame is open. For example, with coverage 250
            // each side needs at least 3 tags.
            if (!(starts.size() < avgCoverage * 0.01) && !(ends.size() < avgCoverage * 0.01) && cdslength > 15 && !stopContinue) {
                writer.writeLn(String.join("\t", parts));
            }
            // Moves past the partner just used, so the walk can reach further partners.
            end++;
        }


    }

    /**
     * Averages fields 2 to 5 of each ";"-separated tag string and returns four values with a comma
     * as the decimal mark. An empty list divides 0.0 by 0.0, which gives NaN.
     */
    public ArrayList<String> siteStat(ArrayList<String> starts) {
        ArrayList<String> ret = new ArrayList<>();
        long siteLength = 0;
        int siteError = 0;
        long orfLength = 0;
        int orfError = 0;

        for (String startEntry : starts) {
            String[] temp = startEntry.split(";");
            siteLength += Integer.parseInt(temp[2]);
            siteError += Integer.parseInt(temp[3]);
            orfLength += Integer.parseInt(temp[4]);
            orfError += Integer.parseInt(temp[5]);
        }
        ret.add(("" + Core_Utils.round((double) siteLength / (double) starts.size(), 2)).replaceAll(Pattern.quote("."), ","));
        ret.add(("" + Core_Utils.round((double) siteError / (double) starts.size(), 2)).replaceAll(Pattern.quote("."), ","));
        ret.add(("" + Core_Utils.round((double) orfLength / (double) starts.size(), 2)).replaceAll(Pattern.quote("."), ","));
        ret.add(("" + Core_Utils.round((double) orfError / (double) starts.size(), 2)).replaceAll(Pattern.quote("."), ","));

        return ret;
    }

    /**
     * Screens paired FASTQ lanes with worker tasks and writes one R1/R2 pair of gz files named
     * with the out prefix. Reads that are rejected are written as placeholders, so the two files
     * stay matched record for record.
     */
    public void searchSiteFastq(String name, int lanes, String out) {
        File outFile1 = new File(out+"_L001_R1_001.fastq.gz");
        File outFile2 = new File(out+"_L001_R2_001.fastq.gz");
        SimpleFileWriter w1 = new SimpleFileWriter(outFile1, SimpleFileReader.FileReaderWriterType.GZ);
        SimpleFileWriter w2 = new SimpleFileWriter(outFile2, SimpleFileReader.FileReaderWriterType.GZ);

        FastaReader plasmid = new FastaReader("w:\\Genomes\\pCA24N notI self with integration site mod.fasta");
        plasmid.readAll();
        ACGTSequence plasmidReference = new ArrayList<>(plasmid.getContigs().values()).get(0);

        // These assignments must happen before any worker calls findType, because findType loops
        // over startSite and endSite.
        startSite = new ArrayList<>();
        startSite.add(IntegrationSitesType.FS);

        endSite = new ArrayList<>();
        endSite.add(IntegrationSitesType.FE);

        // Lane i is read from name + "_L00" + i; lane 1 becomes "_L001_R1_001.fastq.gz".
        for (int i = 1; i <= lanes; i++) {
            File read1 = new File(name + "_L00" + i + "_R1_001.fastq.gz");
            File read2 = new File(name + "_L00" + i + "_R2_001.fastq.gz");
            System.out.println(read1 + " " + read1.exists());
            SimpleFileReader reader1 = new SimpleFileReader(read1);
            SimpleFileReader reader2 = new SimpleFileReader(read2);
            // Each lane's readers are shared by the task's eight workers. w1 and w2 are shared by
            // every lane and written only inside lock.
            new ParallelTaskBasic(8) {
                public Runnable workingThread() {
                    return new Runnable() {

                        @Override
                        public void run() {
                            while (true) {
                                FastqRead r1, r2;
                                // R1 and R2 are taken in one lock block, so each R1 keeps its
                                // own R2; done() closes the readers once every thread has ended.
                                synchronized (lock) {
                                    r1 = reader1.getOneRead();
                                    r2 = reader2.getOneRead();
                                }
                                // Only a null R1 ends a worker; R2 is assumed to have the same
                                // number of records.
                                if (r1 == null) {
                                    return;
                                }
                                synchronized (lock) {
                                    // Prints progress and the counts table once per update window,
                                    // from the main thread only, then clears the flag until the
                                    // reader raises it again.
                                    if (reader1.isUpdateable() && inMainThread()) {
                                        System.out.println(reader1.getProcent());
                                        reader1.setUnUpdateable();
                                        System.out.println(IntegrationSites.this.counts);
                                    }
                                }
                                // findType runs outside the lock so that alignments can proceed in
                                // parallel. It takes the lock itself whenever it changes counts.
                                boolean r1Save = IntegrationSites.this.findType(r1, plasmidReference, lock);
                                boolean r2Save = IntegrationSites.this.findType(r2, plasmidReference, lock);



                                synchronized (lock) {
                                    // A rejected mate keeps its header but gets 60 N bases with 60
                                    // 'F' qualities, so its pair still lines up.
                                    if (r1Save) {
                                        w1.writeLn(r1.toString());
                                    } else {
                                        w1.writeLn(new FastqRead(r1.header, "NNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNN", "+", "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").toString());
                                    }
                                    if (r2Save) {
                                        w2.writeLn(r2.toString());
                                    } else {
                                        w2.writeLn(new FastqRead(r2.header, "NNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNN", "+", "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").toString());
                                    }
                                }

                            }
                        }
                    };
                }

                @Override
                public void done() {
                    reader1.close();
                    reader2.close();
                }
            };
        }
        // The writers are closed after every lane task has been started.
        w1.close();
        w2.close();

    }


    /**
     * Returns false for reads that align to the plasmid in either orientation, or that have 15
     * bases or fewer after site handling. Otherwise it returns true, possibly after r1 has been
     * changed by the site searches.
     */
    public boolean findType(FastqRead r1, ACGTSequence ps, Object lock) {
        ACGTSequence curr = new ACGTSequence(r1.seq);
        // Aligns the read against the plasmid with the bit-parallel aligner; a non-null result
        // counts as a plasmid hit, so the read is rejected and tallied.
        SmithWatermanAligner.Alignment align = BitParallelSmithWaterman.alignBlockDetailed(ps, curr, 10);
        if (align != null) {
            synchronized (lock) {
                counts.increment("PlasmidF");
            }
            return false;
        }


        align = BitParallelSmithWaterman.alignBlockDetailed(ps, curr.reverseComplement(), 10);
        if (align != null) {
            synchronized (lock) {
                counts.increment("PlasmidR");
            }

            return false;
        }


        // Searches for each start site in the read and in its reverse complement, then lets
        // modifyFastqRecord apply the findings to r1 and the shared counts.
        IntegrationAlign siteSearch = new IntegrationAlign();

        for (IntegrationSitesType type : startSite) {
            siteSearch.checkSite(type, curr, false, 'S', r1);
            // curr is rebuilt from r1.seq before each search, so every search starts from r1's
            // current sequence.
            curr = new ACGTSequence(r1.seq);
            siteSearch.checkSite(type, curr.reverseComplement(), true, 'S', r1);
        }
        siteSearch.modifyFastqRecord(r1, counts, lock);

        siteSearch = new IntegrationAlign();
        for (IntegrationSitesType type : endSite) {
            curr = new ACGTSequence(r1.seq);
            siteSearch.checkSite(type, curr, false, 'E', r1);

            curr = new ACGTSequence(r1.seq);
            siteSearch.checkSite(type, curr.reverseComplement(), true, 'E', r1);
        }
        siteSearch.modifyFastqRecord(r1, counts, lock);

        // The length test runs after both site searches, so it sees the sequence left once any
        // changes to r1 have been made.
        if (r1.seq.length() <= 15) {
            synchronized (lock) {
                counts.increment("short ORF");
            }
            return false;
        }
        return true;
    }


    /**
     * Counts mapped BAM reads that contain one of the flank sequences ending near the read's
     * start. Each qualifying read is counted once, under the first enum type that matches.
     */
    public void searchSite(File f) {
        BamTools bam = new BamTools(f);
        SAMRecordIterator it = bam.getAllReadIterator();
        Counter<String> types = new Counter<>();
        while (it.hasNext()) {
            SAMRecord rec = it.next();

            if (rec.getContig() == null || rec.getContig().equals("*")) continue;
            Cigar cigar = rec.getCigar();
            // notMatch sums the lengths of all CIGAR elements other than M, so fully matched reads
            // are skipped as unlikely to cross a site.
            int notMatch = 0;
            for (CigarElement element : cigar.getCigarElements()) {
                if (!element.getOperator().equals(CigarOperator.M)) notMatch += element.getLength();
            }
            if (notMatch <= 0) continue;

            ACGTSequence curr = new ACGTSequence(rec.getReadString());

            // Each flank is aligned against the read in declaration order, FS first; the break
            // stops at the first type that qualifies.
            for (IntegrationSitesType type : IntegrationSitesType.values()) {
                SmithWatermanAligner.Alignment align = SmithWatermanAligner.standardAlign(type.seq, curr);
                if (align != null) {
                    String[] temp = align.detailedAlignment().split("\n");
                    // index is one past the last "|" in the second line of the detailed alignment.
                    // Comparing it with the third line's length tests whether matches reach the
                    // end of the flank.
                    int index = temp[1].lastIndexOf("|") + 1;

                    // A hit needs an alignment position of 5 or less, at least 10 matches, and a
                    // last match within the final five columns. Example: a third line of 40
                    // characters needs index above 35.
                    if (align.pos <= 5 && align.getMatchNumber() >= 10 && index > temp[2].length() - 5) {
                        System.out.println(type.name + " " + align.numMismatches + " " + index + " > " + (temp[2].length() - 5));
                        System.out.println(align);
                        types.increment(type.name);
                        break;

                    }

                }


            }

        }
        bam.close();
        System.out.println(types);

    }


}
