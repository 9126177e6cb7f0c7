package hu.garvotor.core.mateslajos;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.LongCounter;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileReader.FileReaderWriterType;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MusIntegrationSites {

    String musGenome = "w:\\OneDrive\\NGS Explorer New\\Data\\Genomes\\Mus_musculus\\Mus musculus - GRCm38 (v102 SB).zgenome";

    String WGS_Folder = "w:\\OneDrive\\NGS Explorer New\\workspace\\-=2021=-\\Nagy Anna\\WGS\\";

    String SB_Input = "w:\\OneDrive\\NGS Explorer New\\workspace\\-=2021=-\\Nagy Anna\\Aligned\\";

    String SB_Output = "w:\\-= Munka =-\\Nagy Anna\\Egér transzpozon\\";

    String integration_Ext = ".integrations.tsv";

    String integrationSiteStat_File = "integrationSiteStat.tsv";

    String integrationSiteBasesStat_File = "integrationSiteBasesStat.tsv";

    String hotRegion_Local_Ext = ".hotregion.tsv";

    String hotRegion_Global_File = "hotregion.tsv";

    String hotRegion_LocalAlt_Ext = ".hotregionAlt.tsv";

    String hotRegion_GlobalAlt_File = "hotregionAlt.tsv";

    String mergedWGSBigPeaks_File = "mergedWGS.BigPeaks.tsv";

    String mergedWGSSmallPeaks_File = "mergedWGS.SmallPeaks.tsv";

    int sampleHotspotDistance = 1000;

    int sampleHotspotDistanceAlt = 5000;

    int minimumHotspotIntegrationSites = 5;

    int WGS_PeaksExcludeSmall = 20;

    int WGS_PeaksExcludeBig = 100;

    int minimumIntegrationSiteCount = 3;

    int minimumAnimals = 2;

    public static void main(String[] args) {
        new MusIntegrationSites();

    }

    /**
     * Constructor
     */
    public MusIntegrationSites() {
        SB_Input = "w:\\-= Munka =-\\Nagy Anna\\Egér transzpozon\\Fastq\\PB\\Aligned\\";
        SB_Output = "w:\\-= Munka =-\\Nagy Anna\\Egér transzpozon\\PB Results\\";

        // The constructor overrides the input and output folders and then runs only the Alt
        // hotregion step on the output folder. The other steps have to be called separately, in
        // pipeline order.
        collectSampleHotregionsAlt(SB_Output);
    }

    /**
     * Merge sample-level integration site distributions.
     *
     * Process:
     * 1. Reads all integration-site statistics files from the input folder.
     * 2. Extracts the sample IDs from the filenames.
     * 3. Collects all available bases across samples.
     * 4. For each sample:
     *    - Counts the total number of integration events.
     *    - Outputs the proportion of each base relative to the sample total.
     * 5. Writes the merged integration-site distribution matrix.
     *
     * @param folder folder containing sample-level integration-site files
     */
    public void mergeIntegrationSiteData(String folder) {
        File input = new File(folder);
        File[] files = input.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // keep files ending with integration.dat
                return name.endsWith("integration.dat");
            }
        });

        System.out.println(folder + integrationSiteBasesStat_File);

        SimpleFileWriter writer = new SimpleFileWriter(folder + integrationSiteBasesStat_File, FileReaderWriterType.PLAINTEXT);

        String header = "Site";
        ArrayList<String> samples = new ArrayList<String>();
        for (File f : files) {
            String name = Core_Utils.filenameWithExtension(f);
            // The sample ID is the file name up to the first "_"; a name without an underscore
            // makes indexOf return -1 and substring throw. Two files with the same prefix collapse
            // into one sample in data.
            name = name.substring(0, name.indexOf("_"));

            header += "\t" + name;
            samples.add(name);
        }
        writer.writeLn(header);
        
        HashMap<String, HashMap<String, Integer>> data = new HashMap<String, HashMap<String, Integer>>();
        HashMap<String, Integer> totalIntegration = new HashMap<String, Integer>();
        ArrayList<String> allBases = new ArrayList<String>();
        
        for (File f : files) {
            System.out.println(f);

            String name = Core_Utils.filenameWithExtension(f);
            name = name.substring(0, name.indexOf("_"));
            data.put(name, new HashMap<String, Integer>());
            
            SimpleFileReader reader = new SimpleFileReader(f, FileReaderWriterType.PLAINTEXT);

            // Only the first two lines are used: line 1 names the bases and line 2 holds the
            // matching counts at the same indexes. The third line is read but never used.
            String line = reader.readLine();
            String[] row1 = line.split("\t");
            
            line = reader.readLine();
            String[] row2 = line.split("\t");
            
            line = reader.readLine();
            String[] row3 = line.split("\t");

            int total = 0;
            for (int i = 0; i < row1.length; i++) {
                if (!allBases.contains(row1[i])) {
                    allBases.add(row1[i]);
                }
                data.get(name).put(row1[i], Integer.parseInt(row2[i]));
                total += Integer.parseInt(row2[i]);
            }
            totalIntegration.put(name, total);
            
            reader.close();
        }
        // Bases are sorted so that output rows are in alphabetical order, whatever the order in
        // which the files listed them.
        Collections.sort(allBases);
        
        for (String base : allBases) {
            String out = base;
            for (String sample : samples) {
                HashMap<String, Integer> current = data.get(sample);
                
                if (current.containsKey(base)) {
                    // Each value is the base count divided by the sample's total over all its
                    // bases, rounded to 6 decimals. A count of 25 out of 200 gives 0.125. A sample
                    // total of 0 gives a division by zero in double arithmetic.
                    out += "\t" + Core_Utils.round( (double) current.get(base) / totalIntegration.get(sample), 6);
                } else {
                    out += "\t0";
                }
            }
            writer.writeLn(out);
        }

        writer.close();
    }

    /**
     * Count integration sites in all integration site files inside a folder and
     * write summary statistics to a TSV file.
     *
     * @param folder folder containing integration site files
     */
    private void countIntegrationSites(String folder) {
        // get all files ending with the integration file extension
        File input = new File(folder);
        File[] files = input.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(integration_Ext);
            }
        });

        SimpleFileWriter writer = new SimpleFileWriter(folder + integrationSiteStat_File, FileReaderWriterType.PLAINTEXT);
        writer.writeLn("sample\tall\tpassed\tbig peak\tsmallpeak");
        
        for (File f : files) {
            System.out.println(f);

            SimpleFileReader reader = new SimpleFileReader(f, FileReaderWriterType.PLAINTEXT);

            // This first read consumes the header line so it is not counted.
            String line = reader.readLine();

            int all = 0;
            int passed = 0;
            int big = 0;
            int small = 0;
            while (true) {
                // read integration file
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] temp = line.split("\t");

                // A row flagged in both peak columns is counted as big only, because the big check
                // comes first. Each row adds to exactly one of passed, big or small, and all
                // counts every row.
                if (temp[4].equals("n") && temp[5].equals("n")) {
                    passed++;
                } else if (temp[4].equals("y")) {
                    big++;
                } else if (temp[5].equals("y")) {
                    small++;
                }
                all++;
            }

            reader.close();
            String name = Core_Utils.filenameWithExtension(f);
            name = name.substring(0, name.indexOf("_"));
            writer.writeLn(name + "\t" + all + "\t" + passed + "\t" + big + "\t" + small);
        }

        writer.close();
    }

    /**
     * Collect global hotregions from sample-specific hotregion files.
     *
     * Process:
     * 1. Reads all hotregion files from the input folder (*.hotregion.tsv).
     * 2. Groups overlapping peaks per chromosome.
     * 3. Merges overlapping intervals.
     * 4. Counts in how many samples each region appears.
     * 5. Retains only regions present in at least the minimum number of animals.
     * 6. Annotates each retained region with WGS-derived small-peak regions.
     * 7. Writes a combined global hotregion file.
     *
     * @param folder folder containing sample-specific hotregion files
     */
    public void collectGlobalHotregions(String folder) {
        // get all input files
        File input = new File(folder);
        File[] files = input.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(hotRegion_Local_Ext);
            }
        });

        SimpleFileWriter write = new SimpleFileWriter(folder + hotRegion_Global_File, FileReaderWriterType.PLAINTEXT);

        String header = "Chr\tStart\tEnd\tLength\tTotal int.sites\tAnimals";

        HashMap<String, ArrayList<PeakRecord>> peaks = new LinkedHashMap<String, ArrayList<PeakRecord>>();
        HashMap<String, HashMap<String, ArrayList<HotregionRecord>>> data = new LinkedHashMap<String, HashMap<String, ArrayList<HotregionRecord>>>();

        for (File f : files) {
            String name = Core_Utils.filenameWithExtension(f);
            name = name.substring(0, name.indexOf("_"));
            header += "\t" + name;

            System.out.println(f);

            // open current hotregion file
            SimpleFileReader reader = new SimpleFileReader(f, FileReaderWriterType.PLAINTEXT);
            reader.readLine();

            HashMap<String, ArrayList<HotregionRecord>> peaksSample = new LinkedHashMap<String, ArrayList<HotregionRecord>>();
            data.put(name, peaksSample);
            
            while (true) {
                // read hotregion file
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] temp = line.split("\t");

                PeakRecord peak = new PeakRecord(temp[0], Integer.parseInt(temp[1]), Integer.parseInt(temp[2]));
                HotregionRecord hr = new HotregionRecord(temp[0], Integer.parseInt(temp[1]), Integer.parseInt(temp[2]), Integer.parseInt(temp[3]));
                
                if (!peaks.containsKey(temp[0])) {
                    peaks.put(temp[0], new ArrayList<PeakRecord>());
                }
                peaks.get(temp[0]).add(peak);
                
                if (!peaksSample.containsKey(temp[0])) {
                    peaksSample.put(temp[0], new ArrayList<HotregionRecord>());
                }
                peaksSample.get(temp[0]).add(hr);
            }
            reader.close();
        }

        write.writeLn(header + "\tsmall peak intervalls");

        System.out.println(data.keySet());

        // read small peaks
        HashMap<String, ArrayList<PeakRecord>> smallPeaks = readPeaks(WGS_Folder + mergedWGSSmallPeaks_File);

        for (String chr : peaks.keySet()) {
            ArrayList<PeakRecord> currentChr = peaks.get(chr);

            Collections.sort(currentChr, new Comparator<PeakRecord>() {
                @Override
                public int compare(PeakRecord o1, PeakRecord o2) {
                    return Integer.compare(o1.from, o2.from);
                }
            });

            // Peaks are sorted by start, then chained while each overlaps the growing interval.
            // peakIndex skips the absorbed peaks, so every input peak lands in exactly one merged
            // region.
            for (int peakIndex = 0; peakIndex < currentChr.size(); peakIndex++) {
                int start = currentChr.get(peakIndex).from;
                int end = currentChr.get(peakIndex).to;

                int added = 0;
                for (int j = peakIndex + 1; j < currentChr.size(); j++) {
                    PeakRecord current = currentChr.get(j);

                    if (Core_Utils.isOverlapping(start, end, current.from, current.to)) {
                        // end takes the maximum, because a later-starting peak can lie entirely
                        // inside an earlier, longer one.
                        end = Math.max(end, current.to);
                        added++;
                    } else {
                        break;
                    }
                }
                peakIndex += added;

                int animalCount = 0;
                int totalInt = 0;
                String sampleData = "";

                // data is a LinkedHashMap filled in file order, so the sample columns line up with
                // the header names added in the same loop.
                for (String sample : data.keySet()) {
                    HashMap<String, ArrayList<HotregionRecord>> peaksSample = data.get(sample);

                    boolean found = false;
                    
                    if (peaksSample.containsKey(chr)) {
                        // Only the first overlapping hotregion per sample is counted. A merged
                        // region that covers two hotregions of the same animal reports the
                        // intSites of one of them, and animalCount rises at most once per sample.
                        for (HotregionRecord peak : peaksSample.get(chr)) {
                            if (Core_Utils.isOverlapping(start, end, peak.from, peak.to)) {
                                animalCount++;
                                totalInt += peak.intSites;
                                found = true;
                                
                                sampleData += "\t" + peak.intSites;
                                
                                break;
                            }
                        }
                    }
                    
                    if (!found) {
                        sampleData += "\t0";
                    }
                }

                // filter by samplecount
                if (animalCount >= minimumAnimals) {
                    ArrayList<String> repeats = new ArrayList<String>();

                    // overlapping with small peaks
                    if (smallPeaks.containsKey(chr)) {
                        for (PeakRecord rec : smallPeaks.get(chr)) {
                            if (Core_Utils.isOverlapping(start, end, rec.from, rec.to)) {
                                // Every WGS small peak overlapping the region is listed in the
                                // last column; the list stays empty when none overlap.
                                repeats.add("[" + rec.from + " " + rec.to + "]");
                            }
                        }
                    }

                    write.writeLn(chr + "\t" + start + "\t" + end + "\t" + (end - start + 1) + "\t" + totalInt + "\t" + animalCount + sampleData + "\t" + String.join(", ", repeats));
                }
            }
        }

        write.close();
    }

    /**
     * Identify locus-specific integration hotspot regions for each sample.
     *
     * Process:
     * 1. Reads all integration-site files from the input folder.
     * 2. Filters out non-eligible integration sites.
     * 3. Processes integration sites chromosome by chromosome.
     * 4. Merges nearby insertions into local hotspot intervals if their
     *    distance is within <code>sampleHotspotDistance</code>.
     * 5. Keeps only regions containing at least
     *    <code>minimumHotspotIntegrationSites</code> insertions.
     * 6. Writes the detected hotspot regions to a sample-specific output file.
     *
     * @param folder input folder containing integration-site files
     */
    public void collectSampleHotregions(String folder) {
        // get all input files
        File input = new File(folder);
        File[] files = input.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(integration_Ext);
            }
        });

        for (File f : files) {
            System.out.println(f);

            HashMap<String, ArrayList<IntegrationSite>> currentIntSites = parseIntegrationSitesMap(f);

            // replaceAll treats integration_Ext as a regex, so its dots match any character. The
            // default ".integrations.tsv" still matches the literal suffix.
            SimpleFileWriter write = new SimpleFileWriter(f.getPath().replaceAll(integration_Ext, hotRegion_Local_Ext), FileReaderWriterType.PLAINTEXT);
            write.writeLn("Chromosome\tStart\tEnd\tIntsites");

            for (String chr : currentIntSites.keySet()) {
                ArrayList<IntegrationSite> sites = currentIntSites.get(chr);
                for (int siteIndex = 0; siteIndex < sites.size(); siteIndex++) {
                    // The merge assumes the sites are in ascending position order within the
                    // chromosome. parseIntegrationSitesMap keeps file order, and
                    // collectIntegrationSites writes sites sorted by absolute position.
                    int start = sites.get(siteIndex).start;
                    int end = start;
                    int intSites = 1;

                    for (int nextIndex = siteIndex + 1; nextIndex < sites.size(); nextIndex++) {
                        int current = sites.get(nextIndex).start;

                        // Each site is compared with the previous one (end), not with the region
                        // start, so a chain of sites each within 1000 bases can grow a region
                        // without limit. Sites at 0, 900, 1800 give a region from 0 to 1800.
                        if (current <= end + sampleHotspotDistance) {
                            end = current;
                            intSites++;
                        } else {
                            break;
                        }
                    }

                    // Regions need at least minimumHotspotIntegrationSites sites (default 5),
                    // counting distinct site rows, not reads.
                    if (intSites >= minimumHotspotIntegrationSites) {
                        write.writeLn(chr + "\t" + start + "\t" + end + "\t" + intSites);

                        // The scan skips past consumed sites only when a region is written. If the
                        // region is too small, the next start is the very next site, so
                        // overlapping candidate windows are tried.
                        siteIndex += intSites - 1;
                    }
                }
            }

            write.close();
        }
    }

    /**
     * Same as {@link #collectSampleHotregions(String)}, but merges insertions
     * within <code>sampleHotspotDistanceAlt</code> and writes *.hotregionAlt.tsv files.
     *
     * @param folder input folder containing integration-site files
     */
    public void collectSampleHotregionsAlt(String folder) {
        // get all input files
        File input = new File(folder);
        File[] files = input.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(integration_Ext);
            }
        });

        for (File f : files) {
            System.out.println(f);

            HashMap<String, ArrayList<IntegrationSite>> currentIntSites = parseIntegrationSitesMap(f);

            SimpleFileWriter write = new SimpleFileWriter(f.getPath().replaceAll(integration_Ext, hotRegion_LocalAlt_Ext), FileReaderWriterType.PLAINTEXT);
            write.writeLn("Chromosome\tStart\tEnd\tIntsites");

            for (String chr : currentIntSites.keySet()) {
                ArrayList<IntegrationSite> sites = currentIntSites.get(chr);
                for (int siteIndex = 0; siteIndex < sites.size(); siteIndex++) {
                    int start = sites.get(siteIndex).start;
                    int end = start;
                    int intSites = 1;

                    for (int nextIndex = siteIndex + 1; nextIndex < sites.size(); nextIndex++) {
                        int current = sites.get(nextIndex).start;

                        // This is identical to collectSampleHotregions except that it uses the
                        // 5000-base distance and writes to the Alt extension.
                        if (current <= end + sampleHotspotDistanceAlt) {
                            end = current;
                            intSites++;
                        } else {
                            break;
                        }
                    }

                    if (intSites >= minimumHotspotIntegrationSites) {
                        write.writeLn(chr + "\t" + start + "\t" + end + "\t" + intSites);

                        siteIndex += intSites - 1;
                    }
                }
            }

            write.close();
        }
    }

    /**
     * Parse an integration-site file into an ordered map of integration sites grouped by chromosome.
     *
     * The method reads a tab-delimited integration-site file, skips the header line,
     * and stores only non-filtered integration sites (records where the 5th column equals "n").
     *
     * @param intsitesFile input integration-site file
     * @return a LinkedHashMap where:
     *         key = chromosome name,
     *         value = list of integration sites belonging to that chromosome
     */
    public HashMap<String, ArrayList<IntegrationSite>> parseIntegrationSitesMap(File intsitesFile) {
        HashMap<String, ArrayList<IntegrationSite>> integrations = new LinkedHashMap<String, ArrayList<IntegrationSite>>();

        // open integration-site file
        SimpleFileReader reader = new SimpleFileReader(intsitesFile, FileReaderWriterType.PLAINTEXT);

        // skip header line
        reader.readLine();

        IntegrationSite site;

        while (true) {
            // read integration file
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            String[] temp = line.split("\t");

            // Only rows whose bigPeak column is "n" are kept; rows flagged only in the smallPeak
            // column are still included.
            if (temp[4].equals("n")) {
                site = new IntegrationSite(temp[0], Integer.parseInt(temp[1]), temp[2], Integer.parseInt(temp[3]));

                if (!integrations.containsKey(temp[0])) {
                    integrations.put(temp[0], new ArrayList<IntegrationSite>());
                }

                integrations.get(temp[0]).add(site);
            }
        }
        reader.close();

        return integrations;
    }

    /**
     * Merge overlapping genomic regions from multiple peak files ending with ".peaks.[ext].bed".
     * 
     * 
     * The method searches the input folder for files ending with
     * ".peaks.[ext].bed", reads the coordinates of all intervals, sorts them by
     * genomic position, and iteratively merges overlapping regions
     * chromosome-wise. Overlapping intervals are collapsed into a single wider
     * interval spanning the minimum start and maximum end coordinates.
     * <p>
     * The merged regions are written to the specified output file ([save]) in BED
     * format.
     *
     * @param folder directory containing peak BED files
     * @param ext threshold suffix of the peak files to merge
     * @param save output file name for merged peaks
     */
    public void mergeWGSPeaks(String folder, int ext, String save) {
        File[] files = new File(folder).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only files whose threshold suffix equals ext are merged, so calling with 20 and
                // with 100 gives separate small and big peak sets.
                return name.endsWith(".peaks." + ext + ".bed");
            }
        });

        SimpleFileWriter writer = new SimpleFileWriter(folder + save, FileReaderWriterType.PLAINTEXT);

        HashMap<String, ArrayList<PeakRecord>> peaks = new LinkedHashMap<String, ArrayList<PeakRecord>>();

        for (File bedFile : files) {
            SimpleFileReader reader = new SimpleFileReader(bedFile, FileReaderWriterType.PLAINTEXT);
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                String[] temp = line.split("\t");

                PeakRecord peak = new PeakRecord(temp[0], Integer.parseInt(temp[1]), Integer.parseInt(temp[2]));

                if (!peaks.containsKey(temp[0])) {
                    peaks.put(temp[0], new ArrayList<PeakRecord>());
                }
                peaks.get(temp[0]).add(peak);
            }

            reader.close();
        }

        for (String k : peaks.keySet()) {
            ArrayList<PeakRecord> currentChr = peaks.get(k);

            Collections.sort(currentChr, new Comparator<PeakRecord>() {
                @Override
                public int compare(PeakRecord o1, PeakRecord o2) {
                    return Integer.compare(o1.from, o2.from);
                }
            });

            for (int peakIndex = 0; peakIndex < currentChr.size(); peakIndex++) {
                int start = currentChr.get(peakIndex).from;
                int end = currentChr.get(peakIndex).to;

                int added = 0;
                for (int j = peakIndex + 1; j < currentChr.size(); j++) {
                    PeakRecord current = currentChr.get(j);

                    // This uses the same sort-and-chain merge as collectGlobalHotregions. The
                    // output holds only chr, start and end, and takes the union of peaks across
                    // all matching BAM-derived files.
                    if (Core_Utils.isOverlapping(start, end, current.from, current.to)) {
                        end = Math.max(end, current.to);
                        added++;
                    } else {
                        break;
                    }
                }
                peakIndex += added;

                writer.writeLn(k + "\t" + start + "\t" + end);
            }
        }

        writer.close();
    }

    /**
     * Detects high-coverage genomic regions ("peaks") in whole-genome sequencing
     * BAM files and writes them to BED-like output files.
     * <p>
     * For each BAM file in the specified folder:
     *
     * Average coverage is calculated per chromosome. Regions with coverage above
     * a small-peak threshold are identified. Adjacent/near adjacent high-coverage
     * positions are merged into peak intervals. Peaks are separated into:
     *   - large peaks
     *   - small peaks 
     *
     * Two output files are generated for each BAM: [bamname].peaks.20.bed (small
     * peaks) [bamname].peaks.100.bed (large peaks) The numeric suffix corresponds
     * to the coverage thresholds configured by WGS_PeaksExcludeSmall and
     * WGS_PeaksExcludeBig.
     * </p>
     * <p>
     * Each output line format: chromosome start_position end_position
     * average_coverage
     * </p>
     *
     * @param folder folder containing WGS BAM files
     */
    public void collectWGSPeaks(String folder) {
        // get all WGS BAM files
        File[] files = new File(folder).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".bam");
            }
        });

        for (File bamFile : files) {
            BamTools bam = new BamTools(bamFile);
            SAMFileHeader header = bam.getHeader();
            SAMSequenceDictionary dict = header.getSequenceDictionary();

            SimpleFileWriter writer = new SimpleFileWriter(folder + Core_Utils.filenameWithoutExtension(bamFile) + ".peaks." + WGS_PeaksExcludeSmall + ".bed", FileReaderWriterType.PLAINTEXT);
            SimpleFileWriter writerBig = new SimpleFileWriter(folder + Core_Utils.filenameWithoutExtension(bamFile) + ".peaks." + WGS_PeaksExcludeBig + ".bed", FileReaderWriterType.PLAINTEXT);

            for (SAMSequenceRecord ref : dict.getSequences()) {
                String chr = ref.getSequenceName();
                System.out.println(chr);

                // get coverage datas
                LongCounter coverage = bam.getCoverageOnchr(chr);

                // calculate average coverage
                long cover = 0;
                long length = 0;
                // The loop runs from 0 through the sequence length inclusive, so length is
                // sequence length + 1 and the average is slightly diluted. For example, 1000 bases
                // give a divisor of 1001.
                for (int i = 0; i <= ref.getSequenceLength(); i++) {
                    length++;
                    cover += coverage.value0(i);
                }
                System.out.println(Core_Utils.round(((double) cover / (double) length), 2));
                // peak cutoffs as multiples of the average coverage
                double avg = Core_Utils.round(((double) cover / (double) length), 2);
                // Both cutoffs scale with the chromosome's own average coverage. A chromosome with
                // zero coverage gets a cutoff of 0, and no position passes the strict ">" test.
                double cutoffSmall = avg * WGS_PeaksExcludeSmall;
                double cutoffBig = avg * WGS_PeaksExcludeBig;

                ArrayList<Integer> peak = new ArrayList<Integer>();

                for (int i = 0; i <= ref.getSequenceLength(); i++) {
                    if (coverage.value0(i) > cutoffSmall) {
                        peak.add(i);
                    }
                }

                if (peak.size() > 0) {
                    int start = peak.get(0);
                    int last = peak.get(0);

                    // one extra round with a far-away position closes the last peak region
                    for (int i = 1; i <= peak.size(); i++) {
                        // Integer.MAX_VALUE as a sentinel after the last index always fails the
                        // distance test, which forces the final open peak to be written. Without
                        // this extra round the last peak on each chromosome would be lost.
                        int current = i < peak.size() ? peak.get(i) : Integer.MAX_VALUE;

                        // Above-cutoff positions closer than 100 bases join the current peak. Gaps
                        // below the cutoff inside that span are still part of the peak and lower
                        // its local average.
                        if (current - last < 100) {
                            last = current;
                        } else {
                            // localCover is a long sum over the peak span, so a very long or very
                            // deep peak stays in range.
                            long localCover = 0;
                            for (int local = start; local <= last; local++) {
                                localCover += coverage.value0(local);
                            }
                            double localAVG = Core_Utils.round((double) localCover / (double) (last - start + 1), 2);

                            String out = chr + "\t" + start + "\t" + last + "\t" + localAVG;
                            // A peak goes to only one file: local average above
                            // avg*WGS_PeaksExcludeBig goes to the big file, otherwise to the small
                            // file. With avg 30, positions above 600 qualify as peaks, and a peak
                            // averaging over 3000 is counted as big.
                            if (localAVG > cutoffBig) {
                                writerBig.writeLn(out);
                            } else {
                                writer.writeLn(out);
                            }
                            System.out.println(out);

                            last = current;
                            start = current;
                        }

                    }
                }
            }

            writer.close();
            writerBig.close();
        }
    }

    /**
     * Read genomic peak intervals from a tab-delimited peak file and store them
     * chromosome-wise.
     *
     * The method parses a BED-like file where each line contains:
     *
     * chromosome chromStart chromEnd ...
     *
     * Only chromosome, start, and end values are used. Peaks are grouped by
     * chromosome name.
     *
     * @param file path to the peak file
     * @return map where: key = chromosome name value = list of peak intervals
     */
    public HashMap<String, ArrayList<PeakRecord>> readPeaks(String file) {
        HashMap<String, ArrayList<PeakRecord>> peaks = new LinkedHashMap<String, ArrayList<PeakRecord>>();

        SimpleFileReader reader = new SimpleFileReader(file, FileReaderWriterType.PLAINTEXT);
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            String[] temp = line.split("\t");

            // Every line is parsed as data, so the peak file must not have a header line, or
            // parseInt fails on it.
            PeakRecord peak = new PeakRecord(temp[0], Integer.parseInt(temp[1]), Integer.parseInt(temp[2]));

            if (!peaks.containsKey(temp[0])) {
                peaks.put(temp[0], new ArrayList<PeakRecord>());
            }
            peaks.get(temp[0]).add(peak);
        }

        reader.close();
        return peaks;
    }

    /**
     * Detect and export transposon integration sites from aligned BAM files.
     *
     * For each BAM file in the input folder:
     * 1. Integration events are detected by counting read starts/ends per chromosome.
     * 2. Sites with fewer than <code>minimumIntegrationSiteCount</code> reads are ignored.
     * 3. Integration sites are cross-referenced with precomputed large genomic peak
     *    regions stored in <code>mergedWGS.BigPeaks.tsv</code>.
     * 4. Integration sites are also flagged against the small peak regions stored in
     *    <code>mergedWGS.SmallPeaks.tsv</code>.
     *
     * Positive coordinates indicate forward-strand integrations, negative coordinates
     * indicate reverse-strand integrations.
     *
     * @param input folder containing aligned BAM files
     * @param output folder where integration site information files are written
     */
    public void collectIntegrationSites(String input, String output) {
        // get all PB BAM files
        File[] files = new File(input).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".bam");
            }
        });

        HashMap<String, ArrayList<PeakRecord>> excludeBig;
        HashMap<String, ArrayList<PeakRecord>> excludeSmall;
        excludeBig = readPeaks(WGS_Folder + mergedWGSBigPeaks_File);
        excludeSmall = readPeaks(WGS_Folder + mergedWGSSmallPeaks_File);

        for (File f : files) {
            BamTools bam = new BamTools(f);

            SimpleFileWriter write = new SimpleFileWriter(output + Core_Utils.filenameWithoutExtension(f) + integration_Ext, FileReaderWriterType.PLAINTEXT);

            write.writeLn("chr\tstart\tstrand\tcount\tbigPeak\tsmallPeak");

            for (SAMSequenceRecord chrRecord : bam.getHeader().getSequenceDictionary().getSequences()) {
                // A fresh Counter per chromosome keeps positions from different chromosomes apart,
                // since keys hold only the coordinate.
                Counter<Integer> integrations = new Counter<Integer>();

                SAMRecordIterator it = bam.getSequencesIteratorOnChr(chrRecord.getSequenceName());

                System.out.println(chrRecord.getSequenceName());
                while (it.hasNext()) {
                    SAMRecord rec = it.next();

                    if (rec.getReadNegativeStrandFlag()) {
                        /////////////////////////////////////////
                        // Att:  Nincs!!!! +1 a negatív régiónál //      !!!!!!!!!!!!!   !!!!!!!!!!!!!!!!!!!!!
                        /////////////////////////////////////////
                        integrations.increment(-rec.getEnd());
                    } else {
                        integrations.increment(rec.getStart());
                    }
                }
                ArrayList<Integer> keys = new ArrayList<Integer>(integrations.keySet());
                // Keys are sorted by absolute position, so the output runs along the chromosome
                // with both strands interleaved. The order between +p and -p at the same position
                // is not fixed, because Integer.compare sees them as equal.
                Collections.sort(keys, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return Integer.compare(Math.abs(o1), Math.abs(o2));
                    }
                });

                for (int i : keys) {
                    int val = integrations.value0(i);

                    // Sites with fewer than minimumIntegrationSiteCount reads (default 3) are
                    // dropped entirely and never reach the output file.
                    if (val >= minimumIntegrationSiteCount) {
                        boolean passedBig = true;
                        // check if present in big peak list
                        if (excludeBig.containsKey(chrRecord.getSequenceName())) {
                            for (PeakRecord peak : excludeBig.get(chrRecord.getSequenceName())) {
                                // The peak check uses the absolute position as a one-base
                                // interval, so reverse-strand sites are tested at their end
                                // coordinate, not at the negative key.
                                if (Core_Utils.isOverlapping(Math.abs(i), Math.abs(i), peak.from, peak.to)) {
                                    passedBig = false;
                                    break;
                                }
                            }
                        }

                        boolean passedSmall = true;
                        // check if present in small peak list
                        if (excludeSmall.containsKey(chrRecord.getSequenceName())) {
                            for (PeakRecord peak : excludeSmall.get(chrRecord.getSequenceName())) {
                                if (Core_Utils.isOverlapping(Math.abs(i), Math.abs(i), peak.from, peak.to)) {
                                    passedSmall = false;
                                    break;
                                }
                            }
                        }

                        // A negative key means reverse strand: the position is written positive
                        // with "-" in the strand column. The bigPeak/smallPeak columns hold "y"
                        // when the site overlaps a peak.
                        if (i < 0) {
                            write.writeLn(chrRecord.getSequenceName() + "\t" + (-i) + "\t-\t" + val + "\t" + Core_Utils.getYOrN(!passedBig) + "\t" + Core_Utils.getYOrN(!passedSmall));
                        } else {
                            write.writeLn(chrRecord.getSequenceName() + "\t" + i + "\t+\t" + val + "\t" + Core_Utils.getYOrN(!passedBig) + "\t" + Core_Utils.getYOrN(!passedSmall));
                        }
                    }

                }
            }

            write.close();
        }
    }
}
