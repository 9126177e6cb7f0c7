/*
 * Maps per-taxon FASTQ files to reference genomes that are downloaded on demand. The constructor
 * reads a RefSeq assembly summary, keeps rows whose species taxid lies in Bacteria, Fungi, Viruses
 * or Archaea, and stores one genome URL per taxid; it then calls map for each sample subfolder.
 * map downloads and indexes each needed genome once, then aligns every read of the matching FASTQ
 * with BWA on a thread pool, writing one BAM per genome into the sample's Result folder.
 */
package hu.garvotor.core.io.metagenome;

import htsjdk.samtools.SAMFileWriter;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.aligner.bwa.BWA;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.blast.NCBI_Taxonomy;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.genome.Genome;
import hu.garvotor.core.genomebuilder.GenomeBuilder;
import hu.garvotor.core.http.DownloadUtility;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.processmanager.ParallelTaskBasic;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AlignTaxons {
	public static void main(String[] args) {
		new AlignTaxons();
	}

	/**
	 * The duplicate check leaves at most one URL per species taxid.
	 */
	HashMap<Integer, ArrayList<String>> downloadURLs = new HashMap<>();

	public AlignTaxons() {
		String refSeqName = "y:\\RefSeq\\";
		String input = "y:\\Kraken Output\\6 minta\\FastqOut\\";

		File refSeqAnnotation = new File(refSeqName + "assembly_summary_refseq.txt");
		SimpleFileReader reader = new SimpleFileReader(refSeqAnnotation);
		downloadURLs = new HashMap<>();
		NCBI_Taxonomy ncbi = new NCBI_Taxonomy();
		NCBI_Taxonomy.taxonomyFolder = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Taxonomy\\2021-02-09\\";
		ncbi.getNames();
		ncbi.getNodes();
		while (true) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}
//			#assembly_accession	bioproject	biosample	wgs_master	refseq_category	taxid	species_taxid	organism_name	infraspecific_name	isolate	version_status	assembly_level	release_type	genome_rep	seq_rel_date	asm_name	submitter	gbrs_paired_asm	paired_asm_comp	ftp_path	excluded_from_refseq	relation_to_type_material
			if (line.startsWith("#")) {
				continue;
			}
			String[] t = line.split("\t");
			// Column 4 is refseq_category and column 6 is species_taxid, so rows without a
			// category are skipped and strains fall onto their species.
			if (t[4].equals("na")) {
				continue;
			}
			int taxID = Integer.parseInt(t[6]);

			String[] lineage = ncbi.getLineageArray(ncbi.findNodes(taxID));
			if (!(lineage[0].equals("Bacteria") || lineage[0].equals("Fungi") || lineage[0].equals("Viruses")
					|| lineage[0].equals("Archaea"))) {
				System.out.println("lineage: " + Arrays.toString(lineage));
				continue;
			}

			// A later assembly for a taxid that is already stored is printed as an error and
			// dropped, so the first row wins.
			if (downloadURLs.containsKey(taxID)) {
				System.out.println("ERROR " + taxID);
			} else {
				String download = "https" + t[19].substring(3);
				download += download.substring(download.lastIndexOf("/")) + "_genomic.fna.gz";

				if (!downloadURLs.containsKey(taxID)) {
					downloadURLs.put(taxID, new ArrayList<>());
				}
				downloadURLs.get(taxID).add(download);
			}

			if (line.contains("165179")) {
			}
		}
		reader.close();
		File[] sampleDirs = new File(input).listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();

			}
		});
		System.out.println("minták száma: " + sampleDirs.length);
		for (File sample : sampleDirs) {
			map(sample, refSeqName);
		}
	}

	public void map(File folder, String refSeqName) {
		File[] fastq = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				long fileSizeInBytes = pathname.length();
				long fileSizeInKB = fileSizeInBytes / 1024;
				// Size is floored to whole KiB, so only files of at least 4096 bytes pass; 4095
				// bytes gives 3 and fails.
				return fileSizeInKB > 3 && pathname.toString().endsWith(".fastq.gz");
			}
		});
		System.out.println("Folder to map: " + folder);
		new File(folder.getPath() + File.separator + "Result").mkdir();
		for (File f : fastq) {
			String taxID = f.getName();
			// File names must start with a numeric taxid followed by '_'; otherwise substring or
			// parseInt throws.
			taxID = taxID.substring(0, taxID.indexOf("_"));
			ArrayList<String> urls = downloadURLs.get(Integer.parseInt(taxID));
			System.out.println("tax: " + taxID);
			if (urls != null) {

				for (String url : urls) {
					String downloadName = url.substring(url.lastIndexOf("/") + 1);
					{
						File download = new File(refSeqName + downloadName);
						if (!download.exists()) {
							DownloadUtility.downloadHttpFile(url, refSeqName, downloadName);
							System.out.println(url);
						}
						File genome = new File(refSeqName + "References" + File.separator + downloadName + ".zgenome");
						// Built once per assembly: Temp is wiped and recreated, then references,
						// BWT and the zipped .zgenome are made in that order.
						if (!genome.exists()) {
							GenomeBuilder gb = new GenomeBuilder();
							Core_Utils.deleteFolder(refSeqName + "Temp");
							new File(refSeqName + "Temp").mkdir();
							gb.createReferences(new File(refSeqName + downloadName), refSeqName + "Temp" + File.separator);
							gb.createBWT(new File(refSeqName + downloadName), refSeqName + "Temp" + File.separator);
							gb.createZip(downloadName, refSeqName + "Temp" + File.separator,
									refSeqName + "References" + File.separator, downloadName);
						}
						BWA bwa = new BWA();
						Genome g = new Genome(genome);
						bwa.setGenome(g);
						bwa.loadToMapping();
						bwa.getGenome().loadFullReference();
						bwa.setMaxHit(50);
						BamTools bamtools = new BamTools();
						File bam = new File(folder.getPath() + File.separator + "Result" + File.separator + downloadName + ".bam");
						System.out.println(bam);
						bamtools.setTemp(refSeqName + "Temp");
						SAMFileWriter writer = bamtools.newBam(bam, g);
						bwa.writer = writer;

						SimpleFileReader readerA = new SimpleFileReader(f);
						// Two processors are left free; allDone closes the FASTQ reader and the
						// BAM writer.
						new ParallelTaskBasic(Runtime.getRuntime().availableProcessors() - 2) {
							int count = 0;

							@Override
							public void allDone() {
								readerA.close();
								writer.close();
							}

							@Override
							public Runnable workingThread() {
								return new Runnable() {
									@Override
									public void run() {
										while (true) {
											FastqRead read;
											int number;
											// Reading, numbering and progress output share one
											// lock, so each read is taken once and numbered
											// uniquely from 1; alignment runs outside the lock.
											synchronized (lock) {
												read = readerA.getOneRead();
												if (read == null) {
													break;
												}
												number = ++count;
												if (readerA.isUpdateable()) {
													System.out.println(readerA.getProcent());
													readerA.setUnUpdateable();
												}
											}
											// Each read is aligned as a pair with a 30-base all-N
											// mate named by the read number, and the same lock is
											// passed along.
											FastqRead dumpPair = new FastqRead("@" + number, "NNNNNNNNNNNNNNNNNNNNNNNNNNNNNN", "+", "NNNNNNNNNNNNNNNNNNNNNNNNNNNNNN");
											bwa.align(read, dumpPair, lock);
										}
									}
								};
							}
						};
					}
				}
			}

		}

	}

}
