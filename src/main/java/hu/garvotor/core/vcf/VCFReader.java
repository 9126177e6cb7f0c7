package hu.garvotor.core.vcf;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFIterator;
import htsjdk.variant.vcf.VCFIteratorBuilder;

/** Reads a plain, gzipped or bgzipped VCF file, no index needed. */
public class VCFReader {
	/**
	 * Records are kept in file order and all held in memory. The list stays empty when
	 * readVariants is false.
	 */
	public ArrayList<VariantContext> variants = new ArrayList<>();
	private VCFHeader header;

	/** Reads the header, and every record into variants when readVariants is true. */
	public VCFReader(File vcf, boolean readVariants) {
		// The try block closes the iterator even when only the header was read.
		try (VCFIterator it = new VCFIteratorBuilder().open(vcf)) {
			header = it.getHeader();
			while (readVariants && it.hasNext()) {
				variants.add(it.next());
			}
		} catch (IOException ex) {
			// Wraps IOExceptions from opening, reading or closing, and names the file.
			throw new UncheckedIOException("Cannot read " + vcf, ex);
		}
	}

	public VCFReader(String vcf, boolean readVariants) {
		this(new File(vcf), readVariants);
	}

	public VCFHeader getHeader() {
		return header;
	}
}
