/*
 * Compares single-nucleotide variants between pairs of yeast samples and writes each comparison to
 * its own Excel workbook. The constructor loads the reference genome's hash, then calls compare
 * once per hard-coded pair of BAM files. compare collects SNP sites from the VCF beside each BAM,
 * recounts the alternate base at every site from high-quality reads in each BAM, and flags sites
 * whose alternate percentages differ sharply. Each flagged site is labelled with its three-base
 * reference context, and the labels are tallied on a second sheet. createBGzip and createTabix
 * compress and index VCF files through bash; the constructor calls neither, and bgzip has to run
 * first because tabix reads the .vcf.gz files it writes.
 */
package hu.garvotor.core.snp;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.excel.Excel;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.genome.Genome;
import hu.garvotor.core.vcf.VCFReader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;

public class YeastComparison
{
    /**
     * Built during field initialisation, before the constructor body runs, so it exists when the
     * constructor loads its hash; compare reads the reference bases beside every listed site from
     * it.
     */
    Genome genome = new Genome("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\saccharomyces_cerevisiae\\Saccharomyces cerevisiae S288C.zgenome");
    /**
     * Does nothing itself: creating the object runs every comparison from the constructor.
     */
    public static void main(String[] args)
    {
        new YeastComparison();
    }

    /**
     * Turns a drive-letter path into a /mnt path: the first character is lowercased and everything
     * from index 2 on has its backslashes turned into slashes. For example, W:\data\a.vcf gives
     * /mnt/w/data/a.vcf. A string shorter than two characters makes substring throw.
     */
    public String formatPath(String p)
    {
        return "/mnt/"+p.substring(0, 1).toLowerCase() + p.substring(2).replaceAll(Pattern.quote("\\"), "/");
    }
    
    /**
     * Runs every comparison in turn, and each one writes its own workbook. loadReferenceHash has
     * to come first because compare looks up flanking bases through getReferenceFromHash. The
     * third argument of compare is the minimum difference a site needs to be flagged: 20 for some
     * pairs and 60 for others.
     */
    public YeastComparison()
    {
        genome.loadReferenceHash();
        
        
        // Each list holds exactly two BAMs, which is what compare's formulas expect, since they
        // read only the first two sample columns.
        ArrayList<File> compare1 = new ArrayList<File>();
        compare1.add(new File("w:\\-= Munka =-\\Yeast WGS\\2021-06-16\\PCRDUPremoved-Cleared\\x1-3.PCRDupremoved.Cleared_6mm.bam"));
        compare1.add(new File("w:\\-= Munka =-\\Yeast WGS\\2021-06-16\\PCRDUPremoved-Cleared\\x17-19.PCRDupremoved.Cleared_6mm.bam"));
        
        // The label becomes part of the output workbook's file name, so each comparison gets a
        // separate file.
        compare(compare1, "K-WT+K-Rad5", 20);
        
        ArrayList<File> compare2 = new ArrayList<File>();
        compare2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2021-06-16\\PCRDUPremoved-Cleared\\x17-19.PCRDupremoved.Cleared_6mm.bam"));
        compare2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2021-06-16\\PCRDUPremoved-Cleared\\x37-39.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare2, "K-Rad5+UV-Rad5", 20);
        
        ArrayList<File> compare3 = new ArrayList<File>();
        compare3.add(new File("w:\\-= Munka =-\\Yeast WGS\\2021-06-16\\PCRDUPremoved-Cleared\\x1-3.PCRDupremoved.Cleared_6mm.bam"));
        compare3.add(new File("w:\\-= Munka =-\\Yeast WGS\\2021-06-16\\PCRDUPremoved-Cleared\\x21-23.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare3, "K-WT+UV-WT", 20);
        
        
        
        //----------2019 osszehasonlitasok--------------
        
        ArrayList<File> compare4_1 = new ArrayList<File>();
        compare4_1.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\YY1.PCRDupremoved.Cleared_6mm.bam"));
        compare4_1.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\YY2.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare4_1, "YY1 vs YY2", 60);
        
        ArrayList<File> compare4_2 = new ArrayList<File>();
        compare4_2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\YY1.PCRDupremoved.Cleared_6mm.bam"));
        compare4_2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\YY3.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare4_2, "YY1 vs YY3", 60);
        
        ArrayList<File> compare4_3 = new ArrayList<File>();
        compare4_3.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\YY2.PCRDupremoved.Cleared_6mm.bam"));
        compare4_3.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\YY3.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare4_3, "YY2 vs YY3", 60);
        
        ArrayList<File> compare5 = new ArrayList<File>();
        compare5.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\YY17.PCRDupremoved.Cleared_6mm.bam"));
        compare5.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\YY18.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare5, "YY17 vs YY18", 60);
        
        ArrayList<File> compare5_2 = new ArrayList<File>();
        compare5_2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\YY17.PCRDupremoved.Cleared_6mm.bam"));
        compare5_2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\YY19.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare5_2, "YY17 vs YY19", 60);
        
        ArrayList<File> compare5_3 = new ArrayList<File>();
        compare5_3.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\YY18.PCRDupremoved.Cleared_6mm.bam"));
        compare5_3.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\YY19.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare5_3, "YY18 vs YY19", 60);
        
        ArrayList<File> compare6 = new ArrayList<File>();
        compare6.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y1.PCRDupremoved.Cleared_6mm.bam"));
        compare6.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y2.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare6, "Y1 vs Y2", 60);
        
        ArrayList<File> compare6_2 = new ArrayList<File>();
        compare6_2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y1.PCRDupremoved.Cleared_6mm.bam"));
        compare6_2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y3.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare6_2, "Y1 vs Y3", 60);
        
        ArrayList<File> compare6_3 = new ArrayList<File>();
        compare6_3.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y2.PCRDupremoved.Cleared_6mm.bam"));
        compare6_3.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y3.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare6_3, "Y2 vs Y3", 60);
        
        ArrayList<File> compare7 = new ArrayList<File>();
        compare7.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y11.PCRDupremoved.Cleared_6mm.bam"));
        compare7.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y12.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare7, "Y11 vs Y12", 60);
        
        ArrayList<File> compare7_1 = new ArrayList<File>();
        compare7_1.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y11.PCRDupremoved.Cleared_6mm.bam"));
        compare7_1.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y13.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare7_1, "Y11 vs Y13", 60);
        
        ArrayList<File> compare7_2 = new ArrayList<File>();
        compare7_2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y12.PCRDupremoved.Cleared_6mm.bam"));
        compare7_2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y13.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare7_2, "Y12 vs Y13", 60);
        
        ArrayList<File> compare8 = new ArrayList<File>();
        compare8.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y26.PCRDupremoved.Cleared_6mm.bam"));
        compare8.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y27.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare8, "Y26 vs Y27", 60);
        
        ArrayList<File> compare8_2 = new ArrayList<File>();
        compare8_2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y26.PCRDupremoved.Cleared_6mm.bam"));
        compare8_2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y28.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare8_2, "Y26 vs Y28", 60);
        
        ArrayList<File> compare8_3 = new ArrayList<File>();
        compare8_3.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y27.PCRDupremoved.Cleared_6mm.bam"));
        compare8_3.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y28.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare8_3, "Y27 vs Y28", 60);
        
        ArrayList<File> compare9 = new ArrayList<File>();
        compare9.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y39.PCRDupremoved.Cleared_6mm.bam"));
        compare9.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y40.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare9, "Y39 vs 40", 60);
        
        ArrayList<File> compare9_2 = new ArrayList<File>();
        compare9_2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y39.PCRDupremoved.Cleared_6mm.bam"));
        compare9_2.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y41.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare9_2, "Y39 vs Y41", 60);
        
        ArrayList<File> compare9_3 = new ArrayList<File>();
        compare9_3.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y40.PCRDupremoved.Cleared_6mm.bam"));
        compare9_3.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y41.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare9_3, "Y40 vs Y41", 60);
        
        
        ArrayList<File> compare10 = new ArrayList<File>();
        compare10.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y11.PCRDupremoved.Cleared_6mm.bam"));
        compare10.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y39-41.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare10, "Y11 vs Y39-41", 20);
        
        ArrayList<File> compare11 = new ArrayList<File>();
        compare11.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y12.PCRDupremoved.Cleared_6mm.bam"));
        compare11.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y39-41.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare11, "Y12 vs Y39-41", 20);
        
        ArrayList<File> compare12 = new ArrayList<File>();
        compare12.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y13.PCRDupremoved.Cleared_6mm.bam"));
        compare12.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y39-41.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare12, "Y13 vs Y39-41", 20);
        
        ArrayList<File> compare13 = new ArrayList<File>();
        compare13.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y6-8.PCRDupremoved.Cleared_6mm.bam"));
        compare13.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y31-33.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare13, "Y6-8 vs Y31-33", 20);
        
        ArrayList<File> compare14 = new ArrayList<File>();
        compare14.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y16-18.PCRDupremoved.Cleared_6mm.bam"));
        compare14.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y47-49.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare14, "Y16-18 vs Y47-49", 20);
        
        
        ArrayList<File> compare15 = new ArrayList<File>();
        compare15.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y11.PCRDupremoved.Cleared_6mm.bam"));
        compare15.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y42-44.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare15, "Y11 vs Y42-44", 20);
        
        ArrayList<File> compare16 = new ArrayList<File>();
        compare16.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y12.PCRDupremoved.Cleared_6mm.bam"));
        compare16.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y42-44.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare16, "Y12 vs Y42-44", 20);
        
        ArrayList<File> compare17 = new ArrayList<File>();
        compare17.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y13.PCRDupremoved.Cleared_6mm.bam"));
        compare17.add(new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\Y42-44.PCRDupremoved.Cleared_6mm.bam"));
        
        compare(compare17, "Y13 vs Y42-44", 20);
        
    }
    
    /**
     * Indexes every .vcf.gz file in one folder by running tabix through bash, one file at a time,
     * after formatPath has turned each path into its /mnt form. listFiles returns null if the
     * folder cannot be listed, and the loop then throws before any command runs.
     */
    public void createTabix()
    {
        File[] files = new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\").listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // Only the suffix is checked, so files that already have an index are picked up as
                // well.
                return name.endsWith(".vcf.gz");
            }
        });
        for(File f : files)
        {
            try
            {
                Process process = null;
                // single quotes in the path are escaped for the shell
                String cmd = "tabix '"+formatPath(f.getPath()).replace("'", "'\\''")+"'";
                // The printed command shows the escaping. A path containing it's appears as
                // 'it'\''s': the quote is closed, an escaped quote is added and the quote is
                // reopened.
                System.out.println(cmd);
                // bash -c receives the whole command as one string, so the single quotes are what
                // keep spaces in the path inside a single argument.
                String[] CMD_ARRAY = new String[] {
                    "bash", "-c", cmd
                };
                ProcessBuilder processBuilder = new ProcessBuilder(CMD_ARRAY);

                process = processBuilder.start();

                InputStream inputStream = process.getInputStream();
                // Both output streams are handed to Core_Utils.setUpStreamGobbler along with a
                // console stream. A child whose stdout or stderr pipe is never read can stall once
                // the pipe buffer fills.
                Core_Utils.setUpStreamGobbler(inputStream, System.out);

                InputStream errorStream = process.getErrorStream();
                Core_Utils.setUpStreamGobbler(errorStream, System.err);

                // Wait for the process to finish
                while(process.isAlive()) {
                    // Each call waits up to one second and returns early when the process exits,
                    // so the next file starts only after this one has finished. A failing command
                    // shows only through its stderr output.
                    process.waitFor(1000, TimeUnit.MILLISECONDS);
                }
            }catch(Exception e)
            {
                // Any exception, such as bash not being found when the process starts, is printed,
                // and the loop goes on with the next file.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Compresses every .vcf file in the same folder with bgzip, using the same bash call, quoting
     * and wait loop as createTabix. bgzip replaces each x.vcf with x.vcf.gz, the input createTabix
     * looks for and the file compare opens next to each BAM.
     */
    public void createBGzip()
    {
        File[] files = new File("w:\\-= Munka =-\\Yeast WGS\\2019-es\\PCRDUPremoved-Cleared\\").listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // A name ending in .vcf.gz does not end in .vcf, so files compressed by an earlier
                // run are skipped.
                return name.endsWith(".vcf");
            }
        });
        for(File f : files)
        {
            try
            {
                Process process = null;
                // single quotes in the path are escaped for the shell
                String cmd = "bgzip '"+formatPath(f.getPath()).replace("'", "'\\''")+"'";
                System.out.println(cmd);
                String[] CMD_ARRAY = new String[] {
                    "bash", "-c", cmd
                };
                ProcessBuilder processBuilder = new ProcessBuilder(CMD_ARRAY);

                process = processBuilder.start();

                InputStream inputStream = process.getInputStream();
                Core_Utils.setUpStreamGobbler(inputStream, System.out);

                InputStream errorStream = process.getErrorStream();
                Core_Utils.setUpStreamGobbler(errorStream, System.err);

                // Wait for the process to finish
                while(process.isAlive()) {
                    // As in createTabix, files are handled strictly one after another.
                    process.waitFor(1000, TimeUnit.MILLISECONDS);
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one workbook for a list of BAM files. The first pass reads each BAM's VCF and
     * records, for each SNP site and alternate allele, that sample's alternate read percentage.
     * The second pass walks the sorted sites, recounts the alternate base from each BAM's reads
     * and writes one row per site. Sites that pass the difference test get a strand-independent
     * context label, and the labels are counted on a second sheet. treshold is compared against
     * the absolute difference in percentage points, and the list must hold exactly two samples for
     * the formulas to address the right columns.
     */
    public void compare(ArrayList<File> samples, String sampleOutName, int treshold)
    {
        HashMap<String, HashMap<String, Double>> data = new HashMap<String, HashMap<String, Double>>();//format: contig\tpos\tref\talt -> sample -> AD[i]/total*100
        // Each BAM is opened once per sample and reused for every site during the recount; it is
        // keyed by the same short name used in data's inner maps.
        HashMap<String, BamTools> bams = new HashMap<String, BamTools>();
        ArrayList<String> sampleNames = new ArrayList<String>();
        for(File vcf : samples)
        {
            String name = vcf.getName();
            // The sample name is the file name up to .PCRDupremoved, so
            // YY1.PCRDupremoved.Cleared_6mm.bam gives YY1. A name without that part makes indexOf
            // return -1, and substring then throws.
            name = name.substring(0, name.indexOf(".PCRDupremoved"));
            System.out.println(vcf+" "+name);
            sampleNames.add(name);
            // The VCF path comes from the BAM path with .bam replaced by .vcf.gz, so each BAM
            // needs a bgzipped VCF beside it.
            VCFReader reader = new VCFReader(vcf.getPath().replaceAll(".bam", ".vcf.gz"), true);
            bams.put(name, new BamTools(vcf));
            for(VariantContext variant : reader.variants)
            {
                // AD lists the reference depth first and then one depth per alternate allele in
                // order, so counting starts at index 1 to pair each alternate with its own depth.
                int ai = 1;
                // Only the first sample column of the VCF is read.
                Genotype genotype = variant.getGenotype(0);
                int[] AD = genotype.getAD();
                // total sums the depth of every allele, reference included. For example, AD of 30
                // and 10 gives total 40 and an alternate percentage of 10/40*100 = 25.0.
                int total = 0;
                for(int i : AD)
                {
                    total+=i;
                }
                // Indels and other non-SNP records are dropped here, after their depths have
                // already been summed.
                if(variant.getType() != VariantContext.Type.SNP)
                {
                    continue;
                }
                for(Allele alt : variant.getAlternateAlleles())
                {
                    // A site with two alternate alleles yields two keys, one per allele, so each
                    // becomes its own row.
                    String key = variant.getContig()+"\t"+variant.getStart()+"\t"+variant.getReference().getBaseString()+"\t"+alt.getBaseString();
                    System.out.println(key+" "+AD[ai]+" "+total);
                    if(!data.containsKey(key))
                    {
                        data.put(key, new HashMap<String, Double>());
                    }
                    // If one sample produces the same key twice, the later value replaces the
                    // earlier one; different samples add separate entries under the same key.
                    data.get(key).put(name, ((double)AD[ai]/total*100));
                    ai++;
                }
            }
        }
        // The workbook name combines the comparison label with the value from
        // Core_Utils.dateForFileName.
        Excel out = new Excel("D:\\5\\"+sampleOutName+" "+Core_Utils.dateForFileName()+".xlsx");
        out.createOrOpenWorkSheet("mergedData");
        int row = 1;
        // Sorting puts the sample columns, starting at column 6, in name order. The formulas
        // further down use columns 6 and 7, which means the first two names after sorting.
        Collections.sort(sampleNames);
        int colsStart = 6;
        int col = colsStart;
        for(String sample : sampleNames)
        {
            out.addCell(0, col, sample);
            col++;
        }
        out.addCell(0, 0, "contig");
        out.addCell(0, 1, "start");
        out.addCell(0, 2, "REF");
        out.addCell(0, 3, "Alt");
        
        // Column 4 is filled only for rows whose test in column 9 comes out TRUE.
        out.addCell(0, 4, "fingerprint");
        out.addCell(0, 5, "ns");
        out.addCell(0, 8, "abszolut elt\u00e9r\u00e9s");
        out.addCell(0, 9, "val\u00f3s elt\u00e9r\u00e9s?");
        
        ArrayList<String> variantKeys = new ArrayList<String>(data.keySet());
        // Orders keys by contig name and then numerically by position. For positions 20 and 100 on
        // one contig, 20 comes first, whereas comparing the strings would put 100 first. Keys at
        // the same site with different alternates compare equal and keep their earlier order,
        // because Collections.sort is stable.
        Collections.sort(variantKeys, new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                String[] t1 = o1.split("\t");
                String[] t2 = o2.split("\t");
                if(t1[0].equals(t2[0]))//ugyanaz a kromoszoma -> pozicio szerint sorbarakas
                {
                    return Integer.compare(Integer.parseInt(t1[1]), Integer.parseInt(t2[1]));
                }
                else//kromoszomak nem egyeznek, ABC
                {
                    return t1[0].compareTo(t2[0]);
                }
                
            }
        });
        // Counts how many flagged sites carry each context label; it is filled in the row loop and
        // written to the second sheet.
        Counter<String> fingerPrints = new Counter<String>();
        // Evaluates column 9 in place, so the code can decide on the fingerprint before the file
        // is saved.
        XSSFFormulaEvaluator evaluator = out.wb.getCreationHelper().createFormulaEvaluator();
        
        for(String k : variantKeys)
        {
            String[] temp = k.split("\t");
            
            out.addCell(row, 0, temp[0]);
            out.addCell(row, 1, Integer.parseInt(temp[1]));
            out.addCell(row, 2, temp[2]);
            out.addCell(row, 3, temp[3]);
            
            HashMap<String, Double> currentPos = data.get(k);
            // i tracks the sample's column offset, and ns counts the samples whose VCF lists this
            // site and allele.
            int i = 0;
            int ns = 0;
            for(String sample : sampleNames)
            {
                // Both branches write the same percentage, recounted from the BAM. Whether the VCF
                // lists the site only decides whether ns grows or the cell gets a "+" comment.
                if(currentPos.containsKey(sample))
                {
                    BamTools bam = bams.get(sample);
                    // Asks for reads in a three-base window around the site; reads that do not
                    // cover the site itself are then dropped by the position check.
                    SAMRecordIterator it = bam.getSequencesIterator(temp[0], Integer.parseInt(temp[1])+-1, Integer.parseInt(temp[1])+1);
                    int count = 0;
                    Counter<Character> bases = new Counter<Character>();
                    while(it.hasNext())
                    {
                        count++;
                        SAMRecord rec = it.next();

                        // The VCF start is 1-based, and so is the read position found there; less
                        // one it is the base's index, and -1 for a read not covering the site.
                        int pos = rec.getReadPositionAtReferencePosition(Integer.parseInt(temp[1]))-1;
                        // The upper bound keeps the index inside the read string and the quality
                        // array.
                        if(pos>-1&&pos<rec.getReadString().length())
                        {
                            char base = rec.getReadString().charAt(pos);

                            byte qual = rec.getBaseQualities()[pos];
                            // Only bases with Phred quality 29 or higher are counted, so the
                            // percentage's denominator is high-quality bases at the site, not all
                            // reads.
                            if(qual>28)
                            {
                                bases.increment(base);
                            }
                        }
                        
                    }
                    // The value is the percentage of counted bases equal to the first character of
                    // the alternate allele, rounded to two places. For example, 12 T bases out of
                    // 48 gives 25.0.
                    out.addCell(row, colsStart+i, Core_Utils.round((double)bases.value0(temp[3].charAt(0))/bases.sum()*100, 2));
                    
                    ns++;
                }
                else//adat kiolvasasa bam-bol
                {
                    BamTools bam = bams.get(sample);
                    SAMRecordIterator it = bam.getSequencesIterator(temp[0], Integer.parseInt(temp[1])+-1, Integer.parseInt(temp[1])+1);
                    int count = 0;
                    Counter<Character> bases = new Counter<Character>();
                    while(it.hasNext())
                    {
                        count++;
                        SAMRecord rec = it.next();

                        int pos = rec.getReadPositionAtReferencePosition(Integer.parseInt(temp[1]))-1;
                        if(pos>-1&&pos<rec.getReadString().length())
                        {
                            char base = rec.getReadString().charAt(pos);
                            
                            byte qual = rec.getBaseQualities()[pos];
                            if(qual>28)
                            {
                                bases.increment(base);
                            }
                        }
                        
                    }
                    out.addCell(row, colsStart+i, Core_Utils.round((double)bases.value0(temp[3].charAt(0))/bases.sum()*100, 2));
                    
                    // Cells for sites not listed in this sample's VCF are marked with a "+"
                    // comment. The counted depth is added when it is 5 or fewer, which separates a
                    // low percentage from thin coverage.
                    if(bases.sum()<=5)
                    {
                        out.addCellComment(row, colsStart+i, "+ low coverage:"+bases.sum());
                    }
                    else
                    {
                        out.addCellComment(row, colsStart+i, "+");
                    }
                }
                i++;
            }
            String alt = "";
            String alt2 = "";
            
            // prev and next are the single reference bases on either side of the site, and orig is
            // the three bases across it. The values ending in 2 are the same pieces
            // reverse-complemented for the opposite strand.
            String prev = genome.getReferenceFromHash(temp[0], Integer.parseInt(temp[1])-1, Integer.parseInt(temp[1])-1).toString();
            String next = genome.getReferenceFromHash(temp[0], Integer.parseInt(temp[1])+1, Integer.parseInt(temp[1])+1).toString();
            
            String prev2 = genome.getReferenceFromHash(temp[0], Integer.parseInt(temp[1])-1, Integer.parseInt(temp[1])-1).reverseComplement().toString();
            String next2 = genome.getReferenceFromHash(temp[0], Integer.parseInt(temp[1])+1, Integer.parseInt(temp[1])+1).reverseComplement().toString();
            
            String orig = genome.getReferenceFromHash(temp[0], Integer.parseInt(temp[1])-1, Integer.parseInt(temp[1])+1).toString();
            String orig2 = genome.getReferenceFromHash(temp[0], Integer.parseInt(temp[1])-1, Integer.parseInt(temp[1])+1).reverseComplement().toString();
            alt = orig+">"+prev+temp[3]+next;
            // On the opposite strand the flanks swap, so next2 comes before the
            // reverse-complemented alternate. For example, orig ACG with alternate T gives alt
            // ACG>ATG and alt2 CGT>CAT, the same change read from both strands.
            alt2 = orig2+">"+next2+new ACGTSequence(temp[3]).reverseComplement() +prev2;
            
            out.addCell(row, 5, ns);
            // Column 8 holds the absolute difference between the first two sample columns, in
            // percentage points.
            out.addformula(row, 8, "ABS("+out.getCellCoord(row, 6)+"-"+out.getCellCoord(row, 7)+")");
            // Column 9 is TRUE when that difference exceeds treshold and at least one of the two
            // samples is at 10 percent or less. With treshold 60, values of 85 and 3 give 82 > 60
            // and 3 ≤ 10, so TRUE; values of 50 and 5 give 45 and fail.
            out.addformula(row, 9, "AND("+out.getCellCoord(row, 8)+">"+treshold+", OR("+out.getCellCoord(row, 6)+"<=10,"+out.getCellCoord(row, 7)+"<=10))");
            CellValue cellValue = evaluator.evaluate(out.getCell(row, 9));
            
            if(cellValue.getBooleanValue())
            {
                // Of the two equivalent labels, the one that sorts later as a string is kept, so a
                // change counts under one label whichever strand it is read from. In the example
                // above, CGT>CAT is kept.
                if(alt.compareTo(alt2)>0)//alt es alt2 ugyanaz a valtozas a ket szalon, csak az egyiket szamoljuk
                {
                    fingerPrints.increment(alt);
                    out.addCell(row, 4, alt);
                }
                else
                {
                    fingerPrints.increment(alt2);
                    out.addCell(row, 4, alt2);
                }
            }
            
            row++;
        }
        // After this call the cells go to the fingerprints sheet, and row restarts at 1 below its
        // header.
        out.createOrOpenWorkSheet("fingerprints");
        ArrayList<String> sortedKeys = new ArrayList<String>(fingerPrints.keySet());
        // Labels are listed in string order, each with the number of flagged sites that carry it.
        Collections.sort(sortedKeys);
        row = 1;
        out.addCell(0, 0, "fingerprint");
        out.addCell(0, 1, "count");
        for(String k : sortedKeys)
        {
            out.addCell(row, 0, k);
            out.addCell(row, 1, fingerPrints.value0(k));
            row++;
        }
        // The workbook is saved once, after both sheets have been filled.
        out.save();
    }
}
