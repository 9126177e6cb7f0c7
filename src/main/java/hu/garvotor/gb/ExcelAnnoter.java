/*
 * Builds spreadsheet annotations from GenBank features. Constructing the class runs createSamples,
 * which first calls readFeatures to collect feature ranges for each GenBank file under its
 * upper-cased base name. It then walks the rows of an Excel sheet and writes the names of every
 * feature overlapping each row's range into column 7. createGeneAnnotations separately turns
 * matching gzip GTF files into gene annotations, one output folder per file.
 */
package hu.garvotor.gb;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.excel.Excel;
import hu.garvotor.core.genomebuilder.GenomeBuilder;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.GBTransformer;
import hu.garvotor.core.io.GenbankGenomeTarget;
import hu.garvotor.core.io.GenbankReader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ExcelAnnoter {

    /**
     * All work happens in the constructor, so main only needs to create an instance.
     */
    public static void main(String[] args) throws IOException {
        new ExcelAnnoter();
    }

    public ExcelAnnoter() throws IOException {
        createSamples();
    }

    /**
     * Adds 100 to every position, e.g. 250 becomes 350. This is the same offset that createSamples
     * subtracts from sheet positions. Being an inner class, it needs an enclosing ExcelAnnoter
     * instance.
     */
    public class PositionTransformer extends GBTransformer {
        PositionTransformer() {

        }

        @Override
        public int transformPosition(int orig) {
            return orig + 100;
        }
    }

    /**
     * Runs the genome builder on each GTF file in the folder whose name contains "ClientA", ends
     * with ".gtf.gz" and is over 20 bytes. Each result goes to a folder named after that file
     * without its extension.
     */
    public void createGeneAnnotations() throws IOException {
        GenomeBuilder builder = new GenomeBuilder();
        File[] gtfs = new File("w:\\Genomes\\").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // If Files.size fails, size stays -1, so the size > 20 test rejects that file
                // after the stack trace is printed.
                long size = -1;
                try {
                    size = Files.size(Paths.get(dir + File.separator + name));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return name.contains("ClientA") && name.endsWith(".gtf.gz") && size > 20;
            }
        });

        for (File gtf : gtfs) {
            System.out.println(gtf);
            builder.createGenomeGeneAnnotation(gtf, "d:\\munkák\\2020-09\\ClientA\\Special\\" + Core_Utils.filenameWithoutExtension(gtf) + "\\");
        }

    }

    /**
     * Every GenBank file gets a list, keyed by its upper-cased base name, of its features except
     * primers, each spanning its lowest to highest position and named by its label (a gene by its
     * gene qualifier), or by its type when that is missing; each needs a matching FASTA under the
     * "ClientA - " prefix, which is read in full.
     */
    public HashMap<String, ArrayList<GenbankGenomeTarget>> readFeatures() {
        File[] gbs = new File("d:\\munkák\\2020-09\\ClientA\\GB\\").listFiles();
        HashMap<String, ArrayList<GenbankGenomeTarget>> references = new HashMap<>();
        // Feature types of these names are skipped for every locus.
        ArrayList<String> exclude = new ArrayList<>();
        exclude.add("primer");
        exclude.add("primer_bind");

        for (File gb : gbs) {
            File fasta = new File("d:\\munkák\\2020-09\\ClientA\\ClientA - " + Core_Utils.filenameWithoutExtension(gb) + ".fasta");
            GenbankReader in = new GenbankReader(gb);
            FastaReader fastaReader = new FastaReader(fasta.getPath());
            fastaReader.readAll();
            String sampleName = Core_Utils.filenameWithoutExtension(gb).toUpperCase();
            // If two files share a base name apart from case, the later put replaces the earlier
            // list.
            references.put(sampleName, new ArrayList<>());
            for (GenbankReader.Locus locus : in.loci) {
                for (String type : locus.getFeaturesData().keySet().stream().filter(t -> !exclude.contains(t)).toList()) {
                    for (GenbankReader.GenbankData f : locus.getFeaturesData().get(type)) {
                        // Keeps every digit run of the location, sorted, so
                        // "complement(join(10..20,30..45))" gives [10, 20, 30, 45] and the target
                        // spans 10 to 45. A location with no digits leaves pos empty and pos[0]
                        // throws.
                        int[] pos = Arrays.stream(f.getValue().split("\\D+")).filter(x -> !x.isEmpty()).mapToInt(Integer::parseInt).sorted().toArray();
                        // Genes are named by their "gene" qualifier and other types by "label"; a
                        // null result falls back to the type name.
                        String label = f.getSubmetadata(getLabelString(type));
                        references.get(sampleName).add(new GenbankGenomeTarget(pos[0], pos[pos.length - 1], label != null ? label : type));
                    }
                }
            }

            ArrayList<String> names = new ArrayList<>(fastaReader.getContigs().keySet());

            String specialName = Core_Utils.filenameWithoutExtension(gb).toUpperCase();
            // Lower-cases only a leading "P", e.g. "P12" becomes "p12".
            if (specialName.startsWith("P")) {
                specialName = "p" + specialName.substring(1);
            }
        }

        return references;
    }

    public void exportFeatures() {
        PositionTransformer transformer = new PositionTransformer();
        File[] gbs = new File("d:\\munkák\\2020-09\\ClientA\\GB\\").listFiles();
        HashMap<String, ArrayList<GenbankGenomeTarget>> references = new HashMap<>();
        ArrayList<String> exclude = new ArrayList<>();
        exclude.add("primer");
        exclude.add("primer_bind");
    }

    /**
     * Starts at row 1, so row 0 is never annotated. It reads the contig from column 1 and the
     * start and end from columns 2 and 3. Example: contig "p12", start 1150 and end 1300 become
     * key "P12" and range 1050..1200, which picks up a feature spanning 1100..1500.
     */
    public void createSamples() {
        HashMap<String, ArrayList<GenbankGenomeTarget>> references = readFeatures();

        Excel e = new Excel();
        // The result is saved under a different file name at the end, so this workbook is read but
        // not overwritten.
        e.openExcel("d:\\munkák\\2020-09\\MGP & PIYPE annoted final.xlsx");
        e.createOrOpenWorkSheet("Annotations");

        for (int i = 1; i < e.getRowNumber(); i++) {
            // Upper-cased to match the keys built in readFeatures.
            String contig = e.getCellAsString(i, 1).toUpperCase();
            // sheet positions are shifted by 100 relative to the references
            int start = Integer.parseInt(e.getCellAsString(i, 2)) - 100;
            int end = Integer.parseInt(e.getCellAsString(i, 3)) - 100;
            ArrayList<GenbankGenomeTarget> targets = references.get(contig);
            ArrayList<String> annotations = new ArrayList<>();
            if (targets != null) {
                for (GenbankGenomeTarget t : targets) {
                    if (Core_Utils.isOverlapping(start, end, t.from, t.to)) {
                        annotations.add(t.name);
                    }
                }
            } else {
                System.out.println("null is --------------  " + contig);
            }
            // Writes an empty string when nothing overlaps or the contig has no feature list.
            e.addCell(i, 7, String.join(", ", annotations));
        }

        e.saveAs("d:\\munkák\\2020-09\\MGP & PIYPE annoted final features.xlsx");
    }

    /**
     * Picks the qualifier that names a feature: "gene" for gene features and "label" for any other
     * type.
     */
    public String getLabelString(String type) {
        switch (type) {
            case "gene":
                return "gene";
            default:
                return "label";
        }
    }
}
