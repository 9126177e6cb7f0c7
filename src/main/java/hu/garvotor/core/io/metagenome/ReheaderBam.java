/*
 * Relabels alignments in BAM files so that each GenBank-assembly contig name carries its species
 * taxid as a prefix. The assembly summary table is first read into a map from accession, with dots
 * turned into underscores, to species taxid. Each BAM ending in "_7.bam" is then streamed record
 * by record. Reference and mate names starting with "GCA" are rewritten as "taxid_accession".
 * Records go to a new coordinate-sorted, indexed BAM whose sequence dictionary comes from a fixed
 * header file.
 */
package hu.garvotor.core.io.metagenome;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;

import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.io.SimpleFileReader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ReheaderBam {

    public static void main(String[] args) throws IOException {

        SimpleFileReader reader = new SimpleFileReader("y:\\DeltabiomeTaxons\\assembly_summary_genbank.txt");
        HashMap<String,String> candidates=new HashMap<>();
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            try {
                // Comment rows are skipped. A data row with fewer than seven tab-separated columns
                // throws and is printed by the catch below, and the loop goes on.
                if (line.startsWith("#")) continue;
                String[] t = line.split("\t");
                String species_taxid = t[6];
                // Dots become underscores so the key matches the prefix cut from contig names
                // later, for example "GCA_000123.1" becomes "GCA_000123_1". A repeated accession
                // overwrites the earlier taxid.
                String assembly_accession = t[0].replaceAll(Pattern.quote("."), "_");
                candidates.put(assembly_accession, species_taxid);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        reader.close();

        File[] f = new File("y:\\Dummy Workspace\\BWA mikrobiomok\\Bacterium\\").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (name.endsWith("_7.bam"));
            }
        });
        String name;
        for (File curr:f) {

            // A fresh header is built for every input file, so nothing from the previous file's
            // output carries over.
            SAMFileHeader samFileHeaderTemp = new SAMFileHeader();
            samFileHeaderTemp.setSortOrder(SAMFileHeader.SortOrder.coordinate);
            samFileHeaderTemp.addComment("Created by NGS Explorer");

            SAMSequenceDictionary d = new SAMSequenceDictionary();
            // The dictionary file is read again for each BAM. Each line must be "name<TAB>length",
            // so every output file gets the same reference list.
            SimpleFileReader hreader = new SimpleFileReader("y:\\DeltabiomeTaxons\\K\u00e9sz\\header.dat");
            while (true) {
                String line = hreader.readLine();
                if (line == null) {
                    break;
                }

                String[] temp = line.split("\t");
                d.addSequence(new SAMSequenceRecord(temp[0],Integer.parseInt(temp[1])));
            }
            hreader.close();
            System.out.println(d.getSequences().size());

            BamTools bam = new BamTools(curr);
            SAMRecordIterator it = bam.getAllReadIterator();
            samFileHeaderTemp.setSequenceDictionary(d);

            // Because presorted is false and the sort order is coordinate, the htsjdk writer sorts
            // records itself, using the temp directory for spill files. That sort order is also
            // what lets it build the index. The output name swaps the final ".bam" for
            // ".rebased.bam", and 5 is the compression level.
            SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).setTempDirectory(new File("D:\\5\\")).makeBAMWriter(samFileHeaderTemp, false, new File(curr.getPath().replaceAll("\\.bam$",".rebased.bam")),5);

            while (it.hasNext()) {
                SAMRecord rec = it.next();
                try {
                    if (rec.getReferenceName().startsWith("GCA")) {
                        String newName;
                        name = rec.getReferenceName();
                        // cut the contig name back to the part before the second underscore
                        name = name.substring(0, name.indexOf("_", name.indexOf("_", 4) + 1));
                        // The prefix is cut at the third underscore. The search starts at index 4
                        // to skip the one after "GCA". For "GCA_000123_1_contig5" it finds 10,
                        // then 12, giving "GCA_000123_1", which is the key form built above. A
                        // name without that third underscore makes substring throw, and the catch
                        // drops the record.
                        newName = candidates.get(name) + "_" + name;
                        rec.setReferenceName(newName);
                        // The mate is renamed only if its own name also starts with "GCA". This
                        // keeps the mate label consistent with the reference labels.
                        if (rec.getMateReferenceName().startsWith("GCA")) {
                            name = rec.getMateReferenceName();
                            name = name.substring(0, name.indexOf("_", name.indexOf("_", 4) + 1));
                            newName = candidates.get(name) + "_" + name;
                            rec.setMateReferenceName(newName);
                        }
                        writer.addAlignment(rec);
                    } else if (rec.getMateReferenceName().startsWith("GCA")) {
                        name = rec.getMateReferenceName();
                        name = name.substring(0, name.indexOf("_", name.indexOf("_", 4) + 1));
                        String newName = candidates.get(name) + "_" + name;
                        rec.setMateReferenceName(newName);
                        writer.addAlignment((SAMRecord) rec.clone());
                    }
                    else {
                        writer.addAlignment((SAMRecord) rec.clone());
                    }
                }
                catch(Exception e) {
                    // Any failure on a record is printed together with the record, and the record
                    // is left out of the output. Processing then carries on with the next one.
                    System.out.println("error: "+rec.getReferenceName()+" "+e.getMessage()+" "+rec.getSAMString());
                }
            }

            // Closing the writer finishes the sort and writes the output and its index.
            writer.close();
            bam.close();
        }

    }

}
