/*
 * Copies a gzip BED file, stripping the 'chr' prefix from chromosome names; lines lacking that
 * prefix are dropped.
 */
package hu.garvotor.core.io;

public class RemoveChrFromBED {
	public static void main(String[] args) {
		SimpleFileReader reader=new SimpleFileReader("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Targets\\truseq-dna-exome-targeted-regions-manifest-v1-2.bed.gz");
		SimpleFileWriter writer=new SimpleFileWriter("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Targets\\truseq-dna-exome-targeted-regions-manifest-v1-2-Hg19.bed.target.gz", SimpleFileReader.FileReaderWriterType.GZ);
		while (true) {
			String line=reader.readLine();
			if (line==null) {
				break;
			}
			// chrM is tested first so it becomes MT: 'chrM 1 9' gives 'MT 1 9', while 'chr7 1 9'
			// gives '7 1 9'.
			if (line.startsWith("chrM")) {
				String newC="MT"+line.substring(4);
				writer.writeLn(newC);
			}else if (line.startsWith("chr")) {
				writer.writeLn(line.substring(3));
			}
		}
		reader.close();
		writer.close();
	}
}
