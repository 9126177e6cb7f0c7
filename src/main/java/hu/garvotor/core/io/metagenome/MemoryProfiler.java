/*
 * Prints the JVM's total memory before and after filling two lists with 4^12 (16,777,216) entries.
 * For each index it also prints a suffix of a decoded, re-encoded and decoded k-mer, together with
 * that suffix's byte encoding.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.align.twobit.KmerEncoder;

import java.util.ArrayList;

public class MemoryProfiler
{

	public static void main(String[] args)
	{
		System.out.println(Core_Utils.humanReadableByteCount(java.lang.Runtime.getRuntime().totalMemory(), true));
		// size is printed only for comparison and is never allocated.
		long size = 272000000;
		ArrayList<Long> map = new ArrayList<>((int) Math.pow(4, 12));
		ArrayList<String> secondKey = new ArrayList<>();
		KmerEncoder enc = new KmerEncoder();
		for (int i = 0; i < Math.pow(4, 12); i++)
		{
			secondKey.add(enc.decodeInt(i).substring(4));
			int encoded = enc.encodeInt(secondKey.get(i));
			String decoded = enc.decodeInt(encoded).substring(12);
			System.out.println(decoded + "\t" + enc.encodeByte(decoded));
			map.add((long) i);
		}
		System.out.println(Core_Utils.humanReadableByteCount(size, true));
		System.out.println(Core_Utils.humanReadableByteCount(java.lang.Runtime.getRuntime().totalMemory(), true));
	}
}
