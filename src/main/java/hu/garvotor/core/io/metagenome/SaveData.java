/*
 * Groups a writer, a list of row arrays and a key string in public fields, all set once by the
 * constructor.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.io.SimpleFileWriter;

import java.util.ArrayList;

public class SaveData {
    public SimpleFileWriter w;
    public ArrayList<Object[]> save;
    public String key;

    public SaveData(SimpleFileWriter w, ArrayList<Object[]> save, String key) {
        this.w=w;
        this.save=save;
        this.key=key;
    }
}
