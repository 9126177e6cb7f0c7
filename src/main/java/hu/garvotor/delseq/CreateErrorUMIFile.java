/*
 * Writes a plain-text file of simulated barcode reads. generate draws random barcodes from the
 * IUPAC template, one base per template code, and writes each several times after passing it
 * through addError. addError applies independent per-base deletion, substitution and insertion
 * chances taken from the three rate fields.
 */
package hu.garvotor.delseq;

import hu.garvotor.core.bio.IUPAC;
import hu.garvotor.core.fasta.ACGT;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.util.Random;

public class CreateErrorUMIFile {
	
	double maxMismatchError = 0.004;
	double maxDelError = 0.0025;
	double maxInsError = 0.0015;
	
	Random random = new Random();
	
	public static void main(String[] args) {
		new CreateErrorUMIFile().generate();
	}
	
	public void generate() {
		String BC = "NNNNNNNNNNNNNNNN";
		int BC_count = 100000;
		int min = 10;
		SimpleFileWriter w = new SimpleFileWriter("y:\\temp workspace\\InSilico\\UMI " + BC + "_" + BC_count + "_" + min + ".dat", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
		for(int i=0;i<BC_count; i++) {
			StringBuilder bc = new StringBuilder();
			for(int j=0; j<BC.length(); j++) {
				bc.append(IUPAC.valueOf(""+BC.charAt(j)).getRandom());
			}
			int count = min + new Random().nextInt(15);
			count = 15;
			// With 100000 barcodes and 15 copies each, the file holds 1,500,000 lines.
			for(int j=0; j<count; j++) {
				String error = addError(bc.toString());
				w.writeLn(error);
			}
		}
		
		w.close();
	}

	public String addError(String readfull) {
		StringBuilder b = new StringBuilder();
		for(char c : readfull.toCharArray()) {
			double del = random.nextDouble();
			// A deleted base skips the substitution and insertion draws, so insertions only follow
			// kept bases.
			if(del <= maxDelError) {
				// deletion: the base is dropped
				continue;
			}
			
			double mm = random.nextDouble();
			if(mm <= maxMismatchError) {
				int newACGT = random.nextInt(4);
				ACGT nA = ACGT.decode(newACGT);
				b.append(nA);
			}
			else {
				b.append(c);
			}
			
			double ins = random.nextDouble();
			if(ins <= maxInsError) {
				int newACGT = random.nextInt(4);
				ACGT nA = ACGT.decode(newACGT);
				b.append(nA);				
			}
		}
		return b.toString();
	}
}
