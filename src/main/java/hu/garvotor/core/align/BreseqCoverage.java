/*
 * Treats each subfolder of a fixed folder as one sample. For each coverage table in its
 * 08_mutation_identification subfolder, it prints one tab-separated row: how many positions fall
 * in seven coverage bins, those counts as percents of all positions, the position count, the
 * average coverage and two fold ratios toward averages of 30 and 50. All the work runs in the
 * constructor, which main calls once, and decimal points in each finished row become commas before
 * printing.
 */
package hu.garvotor.core.align;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.io.SimpleFileReader;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class BreseqCoverage {

    public static void main(String[] args) {
        new BreseqCoverage("y:\\Dummy\\PalCS\\");
    }

    public BreseqCoverage(String folder) {
        // Only directories count as samples; plain files in the folder are ignored.
        File[] samples = new File(folder).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        // The header names the seven bin counts, the seven bin percents, the contig size and the
        // average; the two fold columns printed after them have no header.
        System.out.println("sample\tchr\t0\t0< <=5\t5< <=10\t10< <=20\t20< <=50\t50< <=100\t100<\t0 %\t0< <=5 %\t5< <=10 %\t10< <=20 %\t20< <=50 %\t50< <=100 %\t100< %\tcontig size\tavg coverage");
        for (File sample : samples) {
            String covFolder = sample.getPath() + File.separator + "08_mutation_identification";
            // Only tables whose names end in .coverage.tab are read; other files in the subfolder
            // are skipped.
            File[] covFiles = new File(covFolder).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".coverage.tab");
                }
            });
            // a sample folder without that subfolder has no coverage tables
            if (covFiles == null) continue;
            for (File covFile : covFiles) {
                SimpleFileReader reader = new SimpleFileReader(covFile, SimpleFileReader.FileReaderWriterType.PLAINTEXT);
                // total counts data lines, one per position, and is printed under the contig size
                // header.
                int total = 0;
                int zero = 0;
                int ot = 0;
                int tiz = 0;
                int husz = 0;
                int otven = 0;
                int szaz = 0;
                int sok = 0;
                // skip the header line
                String line = reader.readLine();
                // A long holds the sum of every position's coverage, which can pass the int range
                // on long, deeply covered contigs.
                long coverageAll = 0;
                while ((line = reader.readLine()) != null) {
                    String[] temp = line.split("\t");
                    // Coverage at a position is the sum of columns 0, 1, 4 and 5; for example 3,
                    // 2, 4 and 1 there give 10, which lands in the 5< <=10 bin.
                    int cov = Integer.parseInt(temp[0]) + Integer.parseInt(temp[1]) + Integer.parseInt(temp[4]) +
                            Integer.parseInt(temp[5]);
                    total++;
                    // The bins do not overlap and together cover every non-negative value, so each
                    // such line raises exactly one counter.
                    if (cov == 0) {
                        zero++;
                    }
                    if (0 < cov && cov <= 5) {
                        ot++;
                    }
                    if (5 < cov && cov <= 10) {
                        tiz++;
                    }

                    if (10 < cov && cov <= 20) {
                        husz++;
                    }

                    if (20 < cov && cov <= 50) {
                        otven++;
                    }

                    if (50 < cov && cov <= 100) {
                        szaz++;
                    }

                    if (100 < cov) {
                        sok++;
                    }
                    coverageAll = coverageAll + cov;
                }
                reader.close();
                // With no data lines avg stays -1, so both fold ratios come out negative and print
                // as -.
                double avg = -1;
                if (total > 0) {
                    avg = Core_Utils.round((double) coverageAll / (double) total, 2);
                }

                // fold30 is how many times the coverage must grow to average 30: avg 12.5 gives
                // 2.4, which is printed, avg 40 gives 0.75, printed as -, and avg 0 gives
                // Infinity.
                double fold30 = 30.0 / avg;
                double fold50 = 50.0 / avg;
                String folds = "";
                if (fold30 > 1) {
                    folds = folds + fold30;
                } else {
                    folds = folds + "-";
                }
                if (fold50 > 1) {
                    folds = folds + "\t" + fold50;
                } else {
                    folds = folds + "\t-";
                }

                // The chromosome column is the table's file name without its .coverage.tab suffix.
                String out = sample.getName() + "\t" + covFile.getName().replaceAll(".coverage.tab", "") + "\t" +
                        zero + "\t" + ot + "\t" + tiz + "\t" + husz + "\t" + otven + "\t" + szaz + "\t" + sok +
                        "\t" + Core_Utils.getPercentWithoutSign(zero, total) + "\t" +
                        Core_Utils.getPercentWithoutSign(ot, total) + "\t" + Core_Utils.getPercentWithoutSign(tiz, total) + "\t" +
                        Core_Utils.getPercentWithoutSign(husz, total) + "\t" + Core_Utils.getPercentWithoutSign(otven, total) + "\t" +
                        Core_Utils.getPercentWithoutSign(szaz, total) + "\t" + Core_Utils.getPercentWithoutSign(sok, total) + "\t" +
                        total + "\t" +
                        avg + "\t" + folds;
                // Pattern.quote makes the dot literal, so every '.' in the row, including any in
                // the sample or file name, becomes a comma.
                System.out.println(out.replaceAll(Pattern.quote("."), ","));
            }
        }
    }

}
