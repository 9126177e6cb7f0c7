/*
 * Tallies genus names from an NCBI assembly summary table using five worker threads. The workers
 * share one reader and one counter, so both are touched only under the task's lock. Each
 * non-comment line adds one to the count for the first word of its eighth tab-separated column.
 * When the task finishes, allDone closes the writer and prints the tally ranked by the counter's
 * sort order.
 */
package hu.garvotor.microbiom;

import hu.garvotor.core.Counter;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.processmanager.ParallelTaskBasic;

public class DownloadRepresentativeGenomes {
    static int count=0;

    public static void main(String[] args) {

        SimpleFileReader reader = new SimpleFileReader("y:\\temp\\assembly_summary bacteria.txt");
        SimpleFileWriter w= new SimpleFileWriter("y:\\RefsStrain\\Bacteria\\lact_bifido_info2.txt", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
        Counter<String> genus= new Counter<>();

        new ParallelTaskBasic(5) {
            @Override
            public void allDone() {

                w.close();
                System.out.println(count);
                int i=0;
                // i is the zero-based rank printed before each genus and its count.
                for (String g : genus.getSortedKeys()) {
                    System.out.println(i+"\t"+g+"\t"+genus.value0(g));
                    i++;
                }
            }

            @Override
            public Runnable workingThread() {
                return new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            String line;
                            // All workers share one reader, so each line is read under the lock
                            // and handed to exactly one worker.
                            synchronized (lock) {
                                line = reader.readLine();
                            }
                            if (line == null) {
                                break;
                            }
                            // Lines starting with "#" are header lines and are not counted.
                            if (line.startsWith("#")) {
                                continue;
                            }
                            String[] t = line.split("\t");
                            // Takes the first word of column index 7, so "Escherichia coli K-12"
                            // counts toward "Escherichia".
                            String[] temp = t[7].split(" ");
                            synchronized (lock) {
                                genus.increment(temp[0]);
                            }
                            if (line.contains("Bifidobacterium") || line.contains("Lactobacillus")){
                            }
                        }
                        // Only the worker for which inMainThread returns true closes the shared
                        // reader.
                        if (inMainThread()) {
                            reader.close();
                        }
                    }
                };
            }
        };
    }
}
