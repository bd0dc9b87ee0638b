/*
 * Builds a French translation worklist: every key of the bundled lang.cfg is written to
 * frenchToDo.cfg with its French value where french.cfg has one, and otherwise with the lang.cfg
 * value. Both config files are read from fit.jar through ZipReader.
 */
package selroria.tools;

import com.d.tokenizer.CsvReader;
import com.other.CfgFileHelper;
import com.other.ExceptionHandler;
import com.other.ZipReader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class FrenchExporter {
    public static void exportFrench(int i) {
        Hashtable frenchValues = new Hashtable();
        try {
            ZipReader.getInstance().addJar("fit.jar");
            frenchValues = CfgFileHelper.readJarStream(ZipReader.getInstance("").readFile("bugs.orig/french.cfg"), true);
            InputStream langStream = ZipReader.getInstance("").readFile("bugs.orig/lang.cfg");
            CsvReader langReader = new CsvReader(langStream);
            String[] pair = null;
            String out = new String();
            while ((pair = langReader.nextRecord()) != null) {
                String key = pair[0];
                String value = "";
                // A record with only a key keeps an empty value unless french.cfg supplies one.
                if (pair.length > 1) {
                    value = pair[1];
                }
                if (frenchValues.get(key) != null) {
                    value = (String) frenchValues.get(key);
                }
                out = out + key + "," + value + "\n";
            }
            DataOutputStream frenchStream = new DataOutputStream(new FileOutputStream(new File("frenchToDo.cfg")));
            // writeBytes keeps only the low eight bits of each char of the text.
            frenchStream.writeBytes(out);
            frenchStream.close();
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    public static void main(String[] args) {
        exportFrench(0);
    }
}
