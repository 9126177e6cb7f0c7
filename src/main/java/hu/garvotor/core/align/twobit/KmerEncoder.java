/*
 * Packs DNA bases into two bits each (A=00, C=01, G=10, T=11) and unpacks them again, in long, int
 * and byte widths holding 32, 16 and 4 bases. Encoding walks the string from its last character
 * into the lowest bits, so the first base lands highest. Decoding reads two-bit pairs from the top
 * bit pair down through the matching shift helper. Decoding always emits the full width, so a
 * shorter k-mer comes back with leading A's.
 */
package hu.garvotor.core.align.twobit;

public class KmerEncoder {
	
	/**
	 * Two-bit base codes kept as longs, so shifts by up to 62 stay in range before narrowing.
	 */
	long a = 0b00;
	long c = 0b01;
	long g = 0b10;
	long t = 0b11;
	
	/**
	 * Round-trips one 32-base k-mer; the decoded string is discarded.
	 */
	public static void main(String[] args) {
		KmerEncoder k = new KmerEncoder();
		long l = k.encode("TGACATAGCGGTACGGCTTGCTTTTCCTTTTT");
		k.decode(l);
	}
	
	public String decode (long kmer) {
		StringBuilder s = new StringBuilder();
		for (int i = 62; i >= 0; i-=2) {
			byte k = shifts(kmer, i);
			switch(k) {
				case 0b00:
					s.append("A");
					break;
				case 0b01:
					s.append("C");
					break;
				case 0b10:
					s.append("G");
					break;
				case 0b11:
					s.append("T");
					break;
			}
		}
		return s.toString();
	}
	
	public String decodeInt (int kmer) {
		StringBuilder s = new StringBuilder();
		for (int i = 30; i >= 0; i-=2) {
			byte k = shiftsInt(kmer, i);
			switch(k) {
				case 0b00:
					s.append("A");
					break;
				case 0b01:
					s.append("C");
					break;
				case 0b10:
					s.append("G");
					break;
				case 0b11:
					s.append("T");
					break;
			}
		}
		return s.toString();
	}
	
	
    public String decodeByte (byte kmer) {
    	StringBuilder s = new StringBuilder();
		for (int i = 6; i >= 0; i-=2) {
			byte k = shiftsByte(kmer, i);
			switch(k) {
				case 0b00:
					s.append("A");
					break;
				case 0b01:
					s.append("C");
					break;
				case 0b10:
					s.append("G");
					break;
				case 0b11:
					s.append("T");
					break;
			}
		}
		return s.toString();
	}
	
    public byte shifts (long number, int pos) {
    	int k = 2;
    	// The mask (1<<2)-1 is 3, so only the pair at pos survives; shifts(0b1101, 2) gives 0b11,
    	// read as T.
    	return (byte)(number>>pos & ((1<<k)-1));
    }
    
    public byte shiftsByte (byte number, int pos) {
    	int k = 2;
    	return (byte)(number>>pos & ((1<<k)-1));
    }
    
    public byte shiftsInt (int number, int pos) {
    	int k = 2;
    	return (byte)(number>>pos & ((1<<k)-1));
    }
	
	/**
	 * Holds at most 32 bases; any character outside ACGT leaves its bits zero, same as A. Example
	 * "CG": G sets bits 0-1 to 10, C sets bits 2-3 to 01, giving 6.
	 */
	public long encode (String kmer) {
		long ret = 0L;
		for (int i = 0; i < kmer.length(); i++) {
			switch (kmer.charAt(kmer.length()-1-i)) {
				case 'A' : ret |= (a<<(i*2)); break;
				case 'C' : ret |= (c<<(i*2)); break;
				case 'G' : ret |= (g<<(i*2)); break;
				case 'T' : ret |= (t<<(i*2)); break;
			}
		}
		return ret;
	}
	
	public int encodeInt (String kmer) {
		int ret = 0;
		for (int i = 0; i < kmer.length(); i++) {
			switch (kmer.charAt(kmer.length()-1-i)) {
				// The shifted value is a long; the compound assignment narrows it to int, so bits
				// past 16 bases are dropped.
				case 'A' : ret |= (a<<(i*2)); break;
				case 'C' : ret |= (c<<(i*2)); break;
				case 'G' : ret |= (g<<(i*2)); break;
				case 'T' : ret |= (t<<(i*2)); break;
			}
		}
		return ret;
	}
	
	public byte encodeByte (String kmer) {
		byte ret = 0;
		for (int i = 0; i < kmer.length(); i++) {
			switch (kmer.charAt(kmer.length()-1-i)) {
				// Narrowed to byte, so only the last four bases are kept.
				case 'A' : ret |= (a<<(i*2)); break;
				case 'C' : ret |= (c<<(i*2)); break;
				case 'G' : ret |= (g<<(i*2)); break;
				case 'T' : ret |= (t<<(i*2)); break;
			}
		}
		return ret;
	}
}
