/*
 * Lists the R1 FASTQ files in one sample directory, cuts a sample name from each file name and
 * runs PreProcessFASTQ for that sample with a fixed input and output directory.
 */
package hu.garvotor.core.mateslajos;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Végigmegy a minta könyvtár alatti R1 FastQ file-okon, és lefuttatja a PreProcessFASTQ folyamatot
 */
public class RunSBPipeline {

    public static void main(String[] args) {
        File[] samples=new File("w:\\OneDrive\\NGS adatok\\Demo User\\Sleeping Beauty 210126\\").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains("_R1_");
            }
        });
        String base1="w:\\FASTQ\\-= Fastq 2021 =-\\Demo User Orig\\";
        String out="w:\\OneDrive\\NGS Explorer New\\workspace\\-=2021=-\\Demo User\\CuttedFastq2\\";
        for (File f:samples)
        {
            String sample=f.getName();
            // The sample name is everything before _L001, e.g. X_S1_L001_R1_001.fastq.gz gives
            // X_S1; a name without _L001 makes indexOf return -1 and substring throw.
            sample=sample.substring(0,sample.indexOf("_L001"));
            System.out.println(sample);
            new PreProcessFASTQ(out,
                    base1,
                    sample);
        }
    }
    

}
