/*
 * Copies reference sequence files into a second folder and renames each one as
 * "taxid_accession.fna.gz". The taxid is looked up in the assembly summary table, keyed by the
 * accession exactly as written, dots included. The accession is taken from the start of each file
 * name.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.io.SimpleFileReader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.zeroturnaround.zip.commons.FileUtils;

public class RenameFiles {

    public static void main(String[] args) throws IOException {

        SimpleFileReader reader = new SimpleFileReader("y:\\DeltabiomeTaxons\\assembly_summary_genbank.txt");
        HashMap<String,String> candidates=new HashMap<>();
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            try {
                // Header rows start with "#". Rows too short to have a seventh column throw and
                // are printed, then skipped.
                if (line.startsWith("#")) continue;
                String[] t = line.split("\t");
                String species_taxid = t[6];
                String assembly_accession = t[0];
                candidates.put(assembly_accession, species_taxid);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        reader.close();

        File[] f = new File("y:\\DeltabiomeTaxons\\Refs\\Extra Szekvenci\u00e1k\\").listFiles();
        for (File curr:f) {

            String name = Core_Utils.filenameWithoutExtension(curr);
            System.out.println(name);
            // The name is cut at the first underscore at or after index 4, which skips the one
            // after the prefix. For example, "GCA_000123.1_ASM1v1_genomic" gives "GCA_000123.1",
            // the same form as the map keys.
            name = name.substring(0, name.indexOf("_", 4));
            System.out.println(name+" -> "+candidates.get(name));

            // Only the new name has its dots turned into underscores, matching the contig prefixes
            // used in ReheaderBam. The source file is copied, not moved.
            String newName=candidates.get(name)+"_"+name.replaceAll(Pattern.quote("."),"_")+".fna.gz";
            FileUtils.copyFile(curr,new File("y:\\DeltabiomeTaxons\\Refs\\Extra Szekvenci\u00e1k Good\\"+newName));

        }

    }

}
