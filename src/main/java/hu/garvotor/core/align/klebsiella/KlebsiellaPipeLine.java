/*
 * Runs a bacterial resequencing workflow one folder at a time: it maps paired FASTQ files with
 * bwa, merges per-sample BAMs, removes PCR duplicates with Picard, cleans mismatched reads, calls
 * variants with freebayes, labels the sample column, annotates with snpEff, and merges the
 * annotated VCFs into one Excel sheet. Each step reads the previous step's output folder and
 * recognizes its inputs by file-name parts the earlier step wrote, such as ".PCRDupremoved" and
 * ".samplename.vcf". Most steps skip any output file that already exists, so a rerun resumes where
 * it stopped. The reference, genome, snpEff database and GenBank paths are fields set once in the
 * constructor and shared by all steps.
 */
package hu.garvotor.core.align.klebsiella;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.bam.tools.BAMMismatchCleaner;
import hu.garvotor.core.excel.Excel;
import hu.garvotor.core.genome.Genome;
import hu.garvotor.core.io.GenbankReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.processmanager.ParallelTaskBasic;
import hu.garvotor.core.vcf.VCFReader;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class KlebsiellaPipeLine {

	/**
	 * Built in the constructor from genomeString, and used by mergeBam to build the merged files'
	 * headers.
	 */
	Genome genome;
	/**
	 * Tools run through bash take paths rewritten by formatPath, while the Picard and snpEff steps
	 * run through cmd.exe with native paths.
	 */
	final String BASH_CMD = "bash";
	/**
	 * Reference FASTA passed to both bwa and freebayes, so reads are mapped and called against the
	 * same sequence.
	 */
	String indexFile;
	String genomeString = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\Klebsiella_pneumoniae\\Klebsiella pneumoniae - Klebsiella pneumoniae subsp pneumoniae ATCC 700603.zgenome";
	String snpEffDb = "KP_ATCC_10031";
	String gbk = "w:\\Genomes\\Klebsiella_pneumoniae\\Klebsiella_pneumoniae_subsp_pneumoniae_ATCC_10031.gbk";

	/**
	 * Each field's last assignment is the one in effect, and genome must be built only after
	 * genomeString holds its final value.
	 */
	public KlebsiellaPipeLine() {
		indexFile = "w:\\Genomes\\Klebsiella_pneumoniae\\Klebsiella_pneumoniae_subsp_pneumoniae_ATCC_10031.fasta";
		indexFile = "w:\\Genomes\\Klebsiella_pneumoniae\\Klebsiella_pneumoniae_subsp_pneumoniae_ATCC_700603.fasta";

		genomeString = "d:\\NGS eXplorer source\\NGS eXplorer GUI\\Data\\Genomes\\Klebsiella_pneumoniae\\Klebsiella_pneumoniae_subsp_pneumoniae_ATCC_10031.zgenome";
		genomeString = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\Klebsiella_pneumoniae\\Klebsiella pneumoniae - Klebsiella pneumoniae subsp pneumoniae ATCC 700603.zgenome";
		genome = new Genome(genomeString);
		snpEffDb = "KP_ATCC_700603";
		gbk = "w:\\Genomes\\Klebsiella_pneumoniae\\Klebsiella_pneumoniae_subsp_pneumoniae_ATCC_700603.gbk";
	}

	/**
	 * Only the last assignment of each folder takes effect, and only the VCF merge step runs here.
	 */
	public static void main(String[] args) {
		String mapOut = new File("w:\\-= Munka =-\\2021\\2021-05\\2021-05-14 TesztE\\").toString();
		mapOut = new File("w:\\-= Munka =-\\2021\\2021-05\\2021-06-04 TesztE v2\\").toString();
		mapOut = new File("w:\\-= Munka =-\\2021\\2021-05\\2021-06-09 TesztE\\").toString();
		mapOut = new File("w:\\-= Munka =-\\Yeast WGS\\").toString();
		mapOut = new File("w:\\-= Munka =-\\Teszt Elek\\Klebsiella pneumonaie minták\\ATCC_700603\\2021-06-16\\").toString();
		String mergedOut = new File("w:\\-= Munka =-\\2021\\2021-05\\Klebsiella-MergedOut3\\").toString();
		mergedOut = new File("w:\\-= Munka =-\\Teszt Elek\\Klebsiella pneumonaie minták\\ATCC_700603\\Merged\\").toString();
		String low2 = new File("w:\\-= Munka =-\\2021\\2021-05\\Klebsiella-MergedOut3\\low2\\").toString();
		String dupRemoved = new File("w:\\-= Munka =-\\2021\\2021-05\\Klebsiella-MergedOut3\\Klebsiella-PCRDUPremoved\\").toString();
		dupRemoved = new File("w:\\-= Munka =-\\Teszt Elek\\Klebsiella pneumonaie minták\\ATCC_700603\\PCRDUPremoved\\").toString();
		String cleared = new File("w:\\-= Munka =-\\2021\\2021-05\\Klebsiella-MergedOut3\\Klebsiella-PCRDUPremoved-Cleared\\").toString();
		cleared = new File("w:\\-= Munka =-\\Teszt Elek\\Klebsiella pneumonaie minták\\ATCC_700603\\PCRDUPremoved-Cleared\\").toString();
		String annoted = new File("w:\\-= Munka =-\\2021\\2021-05\\Klebsiella-MergedOut3\\KlebsiellaAnnoted\\").toString();
		annoted = new File("w:\\-= Munka =-\\Yeast WGS\\2021-06-16\\PCRDUPremoved-Cleared\\").toString();
		annoted = new File("w:\\-= Munka =-\\Teszt Elek\\Klebsiella pneumonaie minták\\ATCC_700603\\AnnotedVCF\\").toString();
		String goodSample = new File("w:\\-= Munka =-\\Teszt Elek\\Klebsiella pneumonaie minták\\ATCC_700603\\GoodSampleVCF\\").toString();
		KlebsiellaPipeLine pipeline = new KlebsiellaPipeLine();
		pipeline.mergeVCF(new File(annoted), "d:\\5\\");

	}

	/**
	 * Cleans every BAM that is not itself a cleaned output, unless its ".Cleared_<n>mm.bam"
	 * counterpart already exists.
	 */
	private void removeMismatch(File folder) {
		File[] files = folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".bam") && !name.contains("Cleared");
			}

		});
		// The same value builds the expected output name and goes to the cleaner, so 6 looks for
		// "x.Cleared_6mm.bam".
		int mismatch = 6;
		for (File f : files) {
			if (!new File(f.getPath().replaceAll(".bam", ".Cleared_" + mismatch + "mm.bam")).exists())
				BAMMismatchCleaner.clean(f, genomeString, "test", mismatch);
		}

	}

	/**
	 * Runs Picard MarkDuplicates with duplicate removal and indexing on each BAM, one at a time,
	 * writing the BAM and a metrics file into out.
	 */
	private void removeDuplicates(File folder, String out) {
		File[] files = folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".bam");
			}
		});
		for (File f : files) {
			// For example, "S1.bam" becomes "S1.PCRDupremoved.bam", and mergeVCF later cuts the
			// sample name at ".PCRDupremoved".
			File dup = new File(out + File.separator + f.getName().replaceAll(".bam", ".PCRDupremoved.bam"));
			String command = "java -jar \"h:\\picard.jar\" MarkDuplicates I=\"" + f + "\" CREATE_INDEX=true REMOVE_DUPLICATES=true O=\"" + dup.toString() + "\" M=\"" + out + File.separator + f.getName().replaceAll(".bam", ".metrics.txt") + "\"";
			System.out.println(command);
			if (!dup.exists()) {

				try {
					Process process = null;
					String PROG = command;
					String[] CMD_ARRAY = { "cmd.exe", "/C", PROG };

					ProcessBuilder processBuilder = new ProcessBuilder(CMD_ARRAY);

					process = processBuilder.start();

					InputStream inputStream = process.getInputStream();
					// Both output streams are drained so the child process cannot stall on a full
					// pipe buffer.
					Core_Utils.setUpStreamGobbler(inputStream, System.out);

					InputStream errorStream = process.getErrorStream();
					Core_Utils.setUpStreamGobbler(errorStream, System.err);

					// Polls once a second, so the next file starts only after this one finishes.
					while (process.isAlive()) {
						process.waitFor(1000, TimeUnit.MILLISECONDS);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Worker runnables from the anonymous ParallelTaskBasic share one file list and claim BAMs
	 * through a counter, so each BAM is handled by one worker.
	 */
	private void callVariants(File folder, String out) {
		File[] files = folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".bam");
			}
		});
		new ParallelTaskBasic(1) {

			volatile int index = 0;

			@Override
			public Runnable workingThread() {
				return new Runnable() {

					@Override
					public void run() {
						int current = 0;
						while (true) {
							// Reading and advancing the shared index under the inherited lock
							// hands out each index once: with 3 files, indexes 0 to 2 are
							// processed, and the worker that draws 3 returns.
							synchronized (lock) {
								current = index;
								index++;
							}
							if (current > files.length - 1)
								return;

							File bam = files[current];
							File vcfFile = new File(out + File.separator + Core_Utils.filenameWithoutExtension(bam) + ".vcf");
							// An existing VCF is skipped, and a failed run deletes its VCF below,
							// so only finished calls are skipped.
							if (vcfFile.exists())
								continue;
							String vcf = formatPath(vcfFile.getPath());
							// Calls use ploidy 5 and reads with mapping quality of at least 1 and
							// base quality of at least 28, and only records with QUAL above 100
							// are written. A failed caller or filter fails the pipe, and its VCF is
							// deleted so that the next run calls the sample again.
							String command = "set -o pipefail; freebayes -f '" + formatPath(indexFile) + "'  --min-mapping-quality 1 -p 5 --min-base-quality 28 '" + formatPath(bam.getPath()) + "' | vcffilter -f 'QUAL > 100' >'" + vcf + "'";
							System.out.println(Thread.currentThread().getName() + " " + command);
							try {
								Process process = null;
								String PROG = command;
								String[] CMD_ARRAY = { BASH_CMD, "-c", PROG };

								ProcessBuilder processBuilder = new ProcessBuilder(CMD_ARRAY);

								process = processBuilder.start();

								InputStream inputStream = process.getInputStream();
								Core_Utils.setUpStreamGobbler(inputStream, System.out);

								InputStream errorStream = process.getErrorStream();
								Core_Utils.setUpStreamGobbler(errorStream, System.err);

								while (process.isAlive()) {
									process.waitFor(1000, TimeUnit.MILLISECONDS);
								}
								if (process.exitValue() != 0)
									vcfFile.delete();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				};
			}

		};

	}

	/**
	 * Groups every file in the folder by the name part before the first underscore, so
	 * "S1_L001.bam" and "S1_L002.bam" both go into out/S1.bam. A name with no underscore makes
	 * substring throw.
	 */
	public void mergeBam(File folder, String out) {
		HashMap<String, ArrayList<File>> collector = new HashMap<String, ArrayList<File>>();
		File[] files = folder.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isFile();
			}
		});
		for (File r1 : files) {
			String name = r1.getName();
			name = name.substring(0, name.indexOf("_"));

			if (!collector.containsKey(name))
				collector.put(name, new ArrayList<File>());
			collector.get(name).add(r1);
			System.out.println(r1);

		}
		for (String k : collector.keySet()) {
			ArrayList<File> bams = collector.get(k);
			// The merged file's header lists the genome's contigs; the group's first BAM only
			// opens the writer.
			BamTools first = new BamTools(bams.get(0));
			String name = bams.get(0).getName();
			name = name.substring(0, name.indexOf("_"));

			// An existing merged file skips the whole group, which keeps reruns from appending the
			// same reads again.
			File save = new File(out + File.separator + name + ".bam");
			if (save.exists())
				continue;
			SAMFileWriter writer = first.newBam(save, genome);
			for (File f : bams) {
				BamTools bam = new BamTools(f);
				SAMRecordIterator it = bam.getAllReadIterator();
				while (it.hasNext()) {
					SAMRecord rec = it.next();
					// Unmapped reads are dropped from the merged file.
					if (rec.getReadUnmappedFlag()) {
						System.out.println("UNMAPPED");
						continue;
					}
					writer.addAlignment(rec);
				}
				bam.close();
			}
			writer.close();
			first.close();
		}
		System.out.println(collector);
	}

	/**
	 * Every file whose name contains "_R1_" is taken as a read-1 file and mapped.
	 */
	public void collectAndMapFastq(File folder, String out) {
		File[] files = folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.contains("_R1_");
			}
		});
		for (File r1 : files) {
			System.out.println(r1);
			mapFastq(r1, out);
		}
	}

	/**
	 * Maps one read pair with bwa and writes only the mapped reads to "<sample>_L00<lane>.bam".
	 * Mapping is skipped when that BAM already exists.
	 */
	public void mapFastq(File r1, String out) {
		int threads = 8;
		String name = r1.getName();
		name = name.substring(0, name.indexOf("_"));

		String lane = r1.getName();
		// The lane is the single character before "_R1_": "S1_S5_L001_R1_001.fastq.gz" gives
		// sample "S1" and lane "1", so the output is "S1_L001.bam", which mergeBam then groups
		// under "S1".
		lane = lane.substring(lane.indexOf("_R1_") - 1, lane.indexOf("_R1_"));

		String file = out + File.separator + name + "_L00" + lane + ".bam";
		if (new File(file).exists())
			return;
		// The mate file is found by swapping "_R1_" for "_R2_". The -F 4 flag keeps only mapped
		// reads. A failed mapping fails the pipe, and its BAM is deleted so that the next run maps
		// the sample again.
		String command = "set -o pipefail; bwa mem -t " + threads + " '" + formatPath(indexFile) + "' '" + formatPath(r1.getPath()) + "' '" + formatPath(r1.getPath().replaceAll("_R1_", "_R2_")) + "' | samtools view -F 4 -o '" + formatPath(file) + "'";
		System.out.println(command);

		try {
			Process process = null;
			String PROG = command;
			String[] CMD_ARRAY = { BASH_CMD, "-c", PROG };

			ProcessBuilder processBuilder = new ProcessBuilder(CMD_ARRAY);

			process = processBuilder.start();

			InputStream inputStream = process.getInputStream();
			Core_Utils.setUpStreamGobbler(inputStream, System.out);

			InputStream errorStream = process.getErrorStream();
			Core_Utils.setUpStreamGobbler(errorStream, System.err);

			while (process.isAlive()) {
				process.waitFor(1000, TimeUnit.MILLISECONDS);
			}
			if (process.exitValue() != 0)
				new File(file).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Converts a Windows path (e.g. "w:\dir\file") into its /mnt/<drive>/... form for bash
	public String formatPath(String p) {
		// substring(2) drops the drive letter and colon, and the backslash is quoted because
		// replaceAll takes a regular expression.
		return "/mnt/" + p.substring(0, 1).toLowerCase() + p.substring(2).replaceAll(Pattern.quote("\\"), "/");
	}

	/**
	 * Copies each VCF to "<name>.samplename.vcf" and replaces "unknown" in the #CHROM header line
	 * with the file name minus its extension. Every other line is copied unchanged.
	 */
	private void addSampleName(File folder) {
		File[] files = folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// Outputs of this step end in ".samplename.vcf" and are excluded, so a rerun does
				// not relabel them again.
				return name.endsWith("vcf") && !name.contains(".skip") && !name.endsWith(".samplename.vcf");
			}
		});
		int i = 0;
		for (File vcf : files) {
			ArrayList<String> data = new ArrayList<String>();
			String samplename = Core_Utils.filenameWithoutExtension(vcf);
			SimpleFileReader reader = new SimpleFileReader(vcf, SimpleFileReader.FileReaderWriterType.PLAINTEXT);
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					reader.close();
					break;
				}
				if (line.startsWith("#CHROM")) {
					line = line.replaceAll("unknown", samplename);
					data.add(line);
				} else
					data.add(line);
			}
			SimpleFileWriter w = new SimpleFileWriter(vcf.getPath().replaceAll(".vcf", ".samplename.vcf"), SimpleFileReader.FileReaderWriterType.PLAINTEXT);
			// Lines are written with "\n" whatever the platform's default separator is.
			w.setLineSeparator("\n");

			for (String s : data)
				w.writeLn(s);
			w.close();
		}

	}

	/**
	 * Annotates each ".samplename.vcf" with snpEff and the snpEffDb database, writing a
	 * ".temp.vcf" into out unless that file already exists.
	 */
	private void annote(File folder, String out) {
		File[] files = folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".samplename.vcf") && !name.contains(".skip");
			}
		});
		int i = 0;
		for (File vcf : files) {
			File outTemp = new File(out + File.separator + vcf.getName().replaceAll(".vcf", ".temp.vcf"));
			// The ">" redirection is done by the cmd.exe shell, so snpEff's standard output
			// becomes the annotated file.
			String command = "java -jar \"w:\\-= Munka =-\\Programs\\SNPEff\\snpEff.jar\" " + snpEffDb + " \"" + vcf + "\" > \"" + outTemp + "\"";
			System.out.println(command);
			if (!outTemp.exists()) {

				try {
					Process process = null;
					String PROG = command;
					String[] CMD_ARRAY = { "cmd.exe", "/C", PROG };

					ProcessBuilder processBuilder = new ProcessBuilder(CMD_ARRAY);

					process = processBuilder.start();

					InputStream inputStream = process.getInputStream();
					Core_Utils.setUpStreamGobbler(inputStream, System.out);

					InputStream errorStream = process.getErrorStream();
					Core_Utils.setUpStreamGobbler(errorStream, System.err);

					while (process.isAlive()) {
						process.waitFor(1000, TimeUnit.MILLISECONDS);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Splits the ANN header description on " | " and returns the zero-based position of the field
	 * that equals name exactly, or -1. A description "A | Gene_ID | B" gives 1 for "Gene_ID". A
	 * header without an ANN line makes annheader null.
	 */
	public int getAnnIndexByName(VCFReader vcf, String name) {
		VCFInfoHeaderLine annheader = vcf.getHeader().getInfoHeaderLine("ANN");
		String[] temp = annheader.getDescription().split(Pattern.quote(" | "));
		int index = -1;
		int i = 0;
		for (String t : temp)
			if (t.equals(name)) {
				index = i;
				break;
			} else
				i++;
		return index;
	}

	/**
	 * Collects the nearest annotations of one alternate allele over repeated getBestAnnotation
	 * calls. Because minDistance starts at Integer.MAX_VALUE, the first matching entry always
	 * becomes the best one.
	 */
	public class BestAnnotations {
		public ArrayList<String[]> bestAnnotations = new ArrayList<String[]>();
		public int minDistance = Integer.MAX_VALUE;
	}

	/**
	 * Keeps the entries of one ANN value that belong to alt and lie at the smallest Distance. Ties
	 * are kept together, and a closer entry replaces them all. Each stored array holds
	 * Feature_Type, HGVS.c, HGVS.p and Gene_ID, which mergeVCF reads at positions 0 to 3.
	 */
	public void getBestAnnotation(VCFReader reader, BestAnnotations best, String ann, Allele alt) {
		// split drops trailing empty strings, so "T|a|" would give only two fields. The appended
		// "-" turns it into "T|a|-", three fields, which keeps late field indexes within range.
		String[] temp = (ann + "-").split(Pattern.quote("|"));
		int distanceIndex = getAnnIndexByName(reader, "Distance");
		int featureTypeIndex = getAnnIndexByName(reader, "Feature_Type");
		int HGVS_C_Index = getAnnIndexByName(reader, "HGVS.c");
		int HGVS_p_Index = getAnnIndexByName(reader, "HGVS.p");
		int geneIndex = getAnnIndexByName(reader, "Gene_ID");
		// An entry is used only when its first field, the allele, equals alt's bases.
		if (!alt.getBaseString().equals(temp[0]))
			return;
		String distanceS = temp[distanceIndex];
		int distance = 0;
		// An empty Distance counts as 0.
		if (!distanceS.equals(""))
			distance = Integer.parseInt(distanceS);
		// The equality test runs before the smaller-distance test, so a new minimum is stored once
		// and not also added as a tie: with distances MAX and then 0, only the second branch
		// fires.
		if (distance == best.minDistance)
			best.bestAnnotations.add(new String[] { temp[featureTypeIndex], temp[HGVS_C_Index], temp[HGVS_p_Index], temp[geneIndex] });

		if (distance < best.minDistance) {
			best.minDistance = distance;
			best.bestAnnotations.clear();
			best.bestAnnotations.add(new String[] { temp[featureTypeIndex], temp[HGVS_C_Index], temp[HGVS_p_Index], temp[geneIndex] });
		}
	}

	/**
	 * Builds one row per distinct HGVS.c and gene pair over all VCFs in the folder, holding each
	 * sample's alternate allele fraction, and saves the rows in a dated workbook. The nearest
	 * snpEff annotation of each alternate allele chooses the row.
	 */
	private void mergeVCF(File folder, String outfolder) {
		File[] files = folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith("vcf") && !name.contains(".skip");
			}
		});
		int i = 0;
		HashMap<String, ArrayList<String>> data = new HashMap<String, ArrayList<String>>();
		HashMap<String, Counter<String>> annote = new HashMap<String, Counter<String>>();
		ArrayList<String> sampleNames = new ArrayList<String>();
		for (File vcf : files) {
			String name = vcf.getName();
			// "S1.PCRDupremoved.samplename.temp.vcf" gives "S1". A name without ".PCRDupremoved"
			// makes substring throw.
			name = name.substring(0, name.indexOf(".PCRDupremoved"));
			System.out.println(i + " " + vcf + " " + name);
			i++;
			sampleNames.add(name);
			VCFReader reader = new VCFReader(vcf, true);

			for (VariantContext variant : reader.variants) {

				// ai is the alternate allele's position, so its depth is AD[ai + 1] after the
				// reference depth AD[0], and its filter is entry ai of G_FT.
				int ai = 0;
				for (Allele alt : variant.getAlternateAlleles()) {

					// Several ANN entries arrive as an ArrayList and a single one as a plain
					// value. A record with no ANN makes ann null.
					Object ann = variant.getAttribute("ANN");
					BestAnnotations best = new BestAnnotations();
					if (ann instanceof ArrayList) {
						@SuppressWarnings("unchecked")
						ArrayList<String> anns = (ArrayList<String>) ann;
						for (String a : anns)
							getBestAnnotation(reader, best, a, alt);
						if (best.bestAnnotations.isEmpty() || best.bestAnnotations.size() > 1) {
							for (String a : anns)
								System.out.println("###### " + a);

						}

					} else {
						getBestAnnotation(reader, best, ann.toString(), alt);
					}
					if (best.bestAnnotations.isEmpty() || best.bestAnnotations.size() > 1) {
						System.out.println("!!!!!!!!!!!!!!!!!!!!!!!");
						for (String[] b : best.bestAnnotations)
							System.out.println("\t" + String.join("\t", b));

					}
					ArrayList<String> t1 = new ArrayList<String>();
					ArrayList<String> t2 = new ArrayList<String>();
					ArrayList<String> t3 = new ArrayList<String>();
					ArrayList<String> t4 = new ArrayList<String>();
					for (String[] b : best.bestAnnotations) {
						if (!b[0].equals(""))
							t1.add(b[0]);
						if (!b[1].equals(""))
							t2.add(b[1]);
						if (!b[2].equals(""))
							t3.add(b[2]);
						if (!b[3].equals(""))
							t4.add(b[3]);
					}
					// Tab-separated description of the call: contig, start, REF, Alt, feature
					// types and HGVS.p. The sheet reads these back at indexes 0 to 5.
					String annoteKey = variant.getContig() + "\t" + variant.getStart() + "\t" + variant.getReference().getBaseString() + "\t" + alt.getBaseString() + "\t" + String.join(", ", t1) + "\t" + String.join(", ", t3) + "\t" + "-";
					// Calls with the same HGVS.c and Gene_ID text share this key, so they fill one
					// row across samples.
					String key = String.join(", ", t2) + "\t" + String.join(", ", t4);
					if (!annote.containsKey(key))
						annote.put(key, new Counter<String>());
					// The first key returned by getSortedKeys for each row key later supplies the
					// row's position, alleles and sort order.
					annote.get(key).increment(annoteKey);
					if (!data.containsKey(key))
						data.put(key, new ArrayList<String>());
					// Only the first sample's genotype in each file is read.
					Genotype genotype = variant.getGenotype(0);

					int[] AD = genotype.getAD();

					// Without G_FT nothing is stored for this sample, although the row key was
					// already created above.
					Object filter = genotype.getAnyAttribute("G_FT");
					if (filter == null)
						System.out.println("################ NO filter");
					else {
						// The fraction's denominator counts only the reference and this allele,
						// leaving out other alternate alleles.
						String[] filters = filter.toString().split(",");

						// non-PASS calls are stored with a negative allele frequency
						if (filters[ai].equals("PASS"))
							data.get(key).add(name + "\t" + Core_Utils.getPercentWithoutSign(AD[ai + 1], AD[0] + AD[ai + 1], 2));
						else
							data.get(key).add(name + "\t" + Core_Utils.getPercentWithoutSign(-AD[ai + 1], AD[0] + AD[ai + 1], 2));
					}
					ai++;
				}
			}
		}
		ArrayList<String> variantKeys = new ArrayList<String>(data.keySet());
		// Rows are ordered by contig, then by numeric start, then by Alt. Starts 900 and 1000 on
		// one contig sort as 900 first, which a plain text comparison would reverse.
		Collections.sort(variantKeys, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				String t0 = annote.get(o1).getSortedKeys().get(0);
				String[] t1 = t0.split("\t");
				t0 = annote.get(o2).getSortedKeys().get(0);
				String[] t2 = t0.split("\t");
				if (t1[0].equals(t2[0])) {
					if (t1[1].equals(t2[1])) {
						return t1[3].compareTo(t2[3]);
					} else
						return Integer.compare(Integer.parseInt(t1[1]), Integer.parseInt(t2[1]));
				} else
					return t1[0].compareTo(t2[0]);

			}
		});
		// outfolder is joined to the date text directly, so it has to end with a separator.
		Excel out = new Excel(outfolder + Core_Utils.dateForFileName() + ".xlsx");
		out.createOrOpenWorkSheet("mergedData");
		int row = 1;
		Collections.sort(sampleNames);
		// Columns 0 to 9 hold the call's details, and samples follow from column 10 in sorted
		// order. The same order fills the rows below, so values line up with their headers.
		int colsStart = 10;
		int col = colsStart;
		for (String sample : sampleNames)
			out.addCell(0, col++, sample);
		out.addCell(0, 0, "contig");
		out.addCell(0, 1, "start");
		out.addCell(0, 2, "REF");
		out.addCell(0, 3, "Alt");
		out.addCell(0, 4, "Type");
		out.addCell(0, 5, "HGVS.c");
		out.addCell(0, 6, "HGVS.p");
		out.addCell(0, 7, "gene");
		out.addCell(0, 8, "product");
		out.addCell(0, 9, "ns");
		// Features are keyed by locus accession and later looked up by the VCF contig, so contig
		// names must equal the accessions, or features is null.
		GenbankReader reader = new GenbankReader(gbk);
		HashMap<String, HashMap<String, ArrayList<GenbankReader.GenbankData>>> featuresAll = new HashMap<String, HashMap<String, ArrayList<GenbankReader.GenbankData>>>();
		for (GenbankReader.Locus locus : reader.loci) {
			featuresAll.put(locus.getAccession().getValue(), locus.getFeaturesData());
		}

		for (String k : variantKeys) {
			String[] temp = k.split("\t");
			String[] ann = annote.get(k).getSortedKeys().get(0).split("\t");
			out.addCell(row, 0, ann[0]);
			out.addCell(row, 1, Integer.parseInt(ann[1]));
			out.addCell(row, 2, ann[2]);
			out.addCell(row, 3, ann[3]);
			out.addCell(row, 4, ann[4]);
			out.addCell(row, 5, temp[0]);
			out.addCell(row, 6, ann[5]);
			col = colsStart;
			int start = Integer.parseInt(ann[1]);
			ArrayList<String> product = new ArrayList<String>();
			ArrayList<String> gene = new ArrayList<String>();
			HashMap<String, ArrayList<GenbankReader.GenbankData>> features = featuresAll.get(ann[0]);
			// Features under every key except "source" are checked for overlap with the call.
			for (String fk : features.keySet()) {
				if (!fk.equals("source")) {
					ArrayList<GenbankReader.GenbankData> currentFeatures = features.get(fk);

					for (GenbankReader.GenbankData current : currentFeatures) {
						String valuesT = current.getValue();
						boolean complement = false;
						// Strips "complement(" (11 characters) and "join(" (5 characters) with
						// their closing brackets. "complement(join(10..20,30..40))" becomes
						// "10..20,30..40", which yields two ranges.
						if (valuesT.contains("complement(")) {
							valuesT = valuesT.substring(11, valuesT.length() - 1);
							complement = true;
						}
						if (valuesT.contains("join")) {
							valuesT = valuesT.substring(5, valuesT.length() - 1);

						}
						String[] values = valuesT.split(",");

						for (String value : values) {

							String[] tempV = value.split(Pattern.quote(".."));
							// Partial-end markers "<" and ">" are removed so the bounds parse as
							// numbers.
							if (tempV[1].startsWith(">"))
								tempV[1] = tempV[1].substring(1);
							if (tempV[0].startsWith("<"))
								tempV[0] = tempV[0].substring(1);
							int from = Integer.parseInt(tempV[0]);
							int to = Integer.parseInt(tempV[1]);

							if (from > to) {
								int t = from;
								from = to;
								to = t;
								complement = true;

							}
							// The call spans start to start plus the REF length. Each overlapping
							// range adds its feature's gene and product, so a joined feature hit
							// by several ranges is listed more than once.
							if (Core_Utils.isOverlapping(start, start + ann[2].length(), from, to)) {
								product.add(current.getSubmetadata("product"));
								gene.add(current.getSubmetadata("gene"));
							}

						}
					}
				}
			}
			ArrayList<String> havingAlleles = data.get(k);
			out.addCell(row, 7, String.join(",", gene));
			out.addCell(row, 8, String.join(",", product));
			// "ns" is the number of stored sample entries for this row.
			out.addCell(row, 9, havingAlleles.size());
			for (String sample : sampleNames) {
				String s = "";
				// A sample without an entry keeps an empty cell. Non-PASS values keep their
				// negative sign after rounding.
				for (String ss : havingAlleles)
					if (ss.startsWith(sample + "\t")) {
						out.addCell(row, col, Core_Utils.round(Double.parseDouble(ss.split("\t")[1]), 2));
					}
				col++;

			}

			row++;
		}
		// The workbook is written only here, after every row has been added.
		out.save();
	}
}
