/*
 * Reads text files, or arrays of lines, into Java arrays, and prints masks as text. The simple
 * readers (readDataI, readDataD, readDataF and readData(String)) walk each line token by token,
 * pass each token to xScanf.scanfs, grow their buffers by doubling and then trim them to the count
 * read. The format readers make two passes: the first counts candidate lines to size one typed
 * array per % conversion, and the second fills those arrays through xScanf.scanfs and then drops
 * columns that never matched. The mask readers scan once for the sizes mx, my and mz while keeping
 * the non-blank lines, then turn those lines into a flat or per-layer array whose index k + j*mx +
 * i*mx*my the printMsk overloads also use. All methods are static and no state is shared between
 * calls.
 */
package xjava.file;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Vector;

import xjava.printf.xScanf;
import xjava.utilities.xConvertBase;

public class xTextFileReader{
    /**
     * Reads a sample file with readDataPlus and prints the type and length of each returned array;
     * entries that are null or of another type print nothing.
     */
    public static void main(String[] args){
        //
        // Test the format reader on a sample file.
        //
        String fn = "E:/Data/Measure/22_05_2017/Results1/RepeatedPositionsComplexReflCoeff_m20_ave.txt";
        String fs = "@%d%f (%f)%f (%f)%f (%f)%f (%f)%s";
        // The result holds the kept column arrays and, at the index equal to the number of
        // conversions, the int[] of used line numbers.
        Object[] obs = xTextFileReader.readDataPlus(fn, fs);
        for(int i=0;i<obs.length;i++){
            if(obs[i] instanceof int[]){
                System.out.println("int["+((int[])obs[i]).length+"]");
            }else if(obs[i] instanceof double[]){
                System.out.println("double["+((double[])obs[i]).length+"]");
            }else if(obs[i] instanceof String[]){
                System.out.println("String["+((String[])obs[i]).length+"]");
            }
        }
    }

    //
    // Read the data in the file fn and return an array of
    // ints with the data in it.
    //
    public static int[] readDataI(String fn){
        // If the file cannot be opened, the error is printed and rethrown unchecked.
        BufferedReader b = null;
        try{
            b = new BufferedReader(new FileReader(fn));
        }
        catch(IOException ioe){
            System.out.println(ioe);
            throw new UncheckedIOException(ioe);
        }
        // line starts as an empty string, not null, so the outer loop runs at least once; it ends
        // when readLine returns null at end of file or when an IOException sets line to null.
        String line = "";
        int buffsize = 128;
        int[] res = new int[buffsize], tmp;
        int ri=0;
        Object[] obs;
        while(line!=null){
            try{
                line = b.readLine();
                // Walks the tokens of one line: each pass parses the leading token, then drops it
                // by cutting at the first space and trimming. For "3 4 7" scanfs sees "3 4 7",
                // then "4 7", then "7". Empty lines skip the loop. Only spaces split tokens, so
                // values separated by tabs alone yield just the first value of the line.
                while(line!=null&&line.length()>0){
                    line = line.trim();
                    obs = xScanf.scanfs("%d",line);
                    if(line.indexOf(' ')>=0){
                        line = line.substring(line.indexOf(' ')).trim();
                    }
                    else{
                        line = "";
                    }
                    // Doubles the buffer once ri reaches the last slot, so the store below always
                    // has room; with 128 slots the copy to 256 happens when ri is 127.
                    if(ri>=res.length-1){
                        tmp = new int[2*res.length];
                        System.arraycopy(res,0,tmp,0,res.length);
                        res = tmp;
                    }
                    // A token that scanfs cannot read gives null, and the token is skipped without
                    // advancing ri.
                    if(obs!=null){
                        res[ri++] = ((Integer)obs[0]).intValue();
                    }
                }
            }
            catch(IOException ioe){
                // A read error is handled as end of file, and the values gathered so far are still
                // returned.
                line = null;
            }
        }
        try{
            // A failure to close is only printed; the data already read is returned.
            b.close();
        }
        catch(IOException ioe){
            System.out.println(ioe);
        }
        // Trims the result to exactly ri values. An empty file gives a zero-length array.
        tmp = new int[ri];
        System.arraycopy(res,0,tmp,0,ri);
        return tmp;
    }

    //
    // Read the data in the file fn and return an array of
    // doubles with the data in it.
    //
    public static double[] readDataD(String fn){
        // Same token walk as readDataI, but each token is read with %f and the scanfs result is
        // cast to Double; opening failures are printed and rethrown unchecked.
        BufferedReader b = null;
        try{
            b = new BufferedReader(new FileReader(fn));
        }
        catch(IOException ioe){
            System.out.println(ioe);
            throw new UncheckedIOException(ioe);
        }
        String line = "";
        int buffsize = 128;
        double[] res = new double[buffsize], tmp;
        int ri=0;
        Object[] obs;
        while(line!=null){
            try{
                line = b.readLine();
                while(line!=null&&line.length()>0){
                    line = line.trim();
                    obs = xScanf.scanfs("%f",line);
                    if(line.indexOf(' ')>=0){
                        line = line.substring(line.indexOf(' ')).trim();
                    }
                    else{
                        line = "";
                    }
                    if(ri>=res.length-1){
                        tmp = new double[2*res.length];
                        System.arraycopy(res,0,tmp,0,res.length);
                        res = tmp;
                    }
                    if(obs!=null){
                        res[ri++] = ((Double)obs[0]).doubleValue();
                    }
                }
            }
            catch(IOException ioe){
                line = null;
            }
        }
        try{
            b.close();
        }
        catch(IOException ioe){
            System.out.println(ioe);
        }
        tmp = new double[ri];
        System.arraycopy(res,0,tmp,0,ri);
        return tmp;
    }

    //
    // Read the data in the file fn and return an array of
    // arrays of floats with the data in it.
    //
    public static float[][] readDataF(String fn){
        // Each line becomes one row of its own length. Lines that yield no values add no row, so
        // row indices in the result need not match file line numbers.
        BufferedReader b = null;
        try{
            b = new BufferedReader(new FileReader(fn));
        }
        catch(IOException ioe){
            System.out.println(ioe);
            throw new UncheckedIOException(ioe);
        }
        String line = "";
        // tab starts with one slot and is kept at least one slot longer than ri, so the assignment
        // to tab[ri] at the top of each pass is always in range.
        float[][] tmp, tab = new float[1][];
        int ri=0, rj;
        Object[] obs;
        while(line!=null){
            try{
                rj = 0;
                // A fresh one-element row buffer is made for every line, including the final null
                // read; if no value is stored it is left beyond ri and never returned.
                tab[ri] = new float[1];
                line = b.readLine();
                if(line!=null){
                    // Commas become spaces, so "1.5,2,3" and "1.5 2 3" give the same row of three
                    // values.
                    line = line.replace(',',' ');
                }
                while(line!=null&&line.length()>0){
                    line = line.trim();
                    obs = xScanf.scanfs("%f",line);
                    if(line.indexOf(' ')>=0){
                        line = line.substring(line.indexOf(' ')).trim();
                    }
                    else{
                        line = "";
                    }
                    // Grows the row buffer by doubling: the one-element start becomes 2 before the
                    // first store, then 4 when rj reaches 1 and 8 when rj reaches 3.
                    if(rj>=tab[ri].length-1){
                        float[] tmpf = new float[2*tab[ri].length];
                        System.arraycopy(tab[ri],0,tmpf,0,tab[ri].length);
                        tab[ri] = tmpf;
                    }
                    if(obs!=null){
                        // Values are parsed as doubles and narrowed to float, so digits beyond
                        // float precision are lost.
                        tab[ri][rj++] = (float)((Double)obs[0]).doubleValue();
                    }
                }
                //
                // Finalise this row.
                //
                if(rj>0){
                    float[] tmpf = new float[rj];
                    System.arraycopy(tab[ri],0,tmpf,0,rj);
                    tab[ri] = tmpf;
                    ri++;
                }
                // Checked after every line, even when ri did not move: tab grows to 2 after the
                // first line whatever it held, then doubles each time ri reaches tab.length-1.
                if(ri>=tab.length-1){
                    float[][] tmpff = new float[2*tab.length][];
                    System.arraycopy(tab,0,tmpff,0,tab.length);
                    tab = tmpff;
                }
            }
            catch(IOException ioe){
                line = null;
            }
        }
        try{
            b.close();
        }
        catch(IOException ioe){
            System.out.println(ioe);
        }
        // Copies only the ri filled rows; an empty file gives a zero-length outer array.
        tmp = new float[ri][];
        System.arraycopy(tab,0,tmp,0,ri);
        return tmp;
    }

    //
    // Read the data in the file fn and return an array of
    // arrays of doubles with the data in it.
    //
    public static double[][] readData(String fn){
        // Same as readDataF, but values stay double; rows are jagged, each as long as the number
        // of values on its line.
        BufferedReader b = null;
        try{
            b = new BufferedReader(new FileReader(fn));
        }
        catch(IOException ioe){
            System.out.println(ioe);
            throw new UncheckedIOException(ioe);
        }
        String line = "";
        double[][] tmp, tab = new double[1][];
        int ri=0, rj;
        Object[] obs;
        while(line!=null){
            try{
                rj = 0;
                tab[ri] = new double[1];
                line = b.readLine();
                if(line!=null){
                    line = line.replace(',',' ');
                }
                while(line!=null&&line.length()>0){
                    line = line.trim();
                    obs = xScanf.scanfs("%f",line);
                    if(line.indexOf(' ')>=0){
                        line = line.substring(line.indexOf(' ')).trim();
                    }
                    else{
                        line = "";
                    }
                    if(rj>=tab[ri].length-1){
                        double[] tmpd = new double[2*tab[ri].length];
                        System.arraycopy(tab[ri],0,tmpd,0,tab[ri].length);
                        tab[ri] = tmpd;
                    }
                    if(obs!=null){
                        tab[ri][rj++] = ((Double)obs[0]).doubleValue();
                    }
                }
                //
                // Finalise this row.
                //
                if(rj>0){
                    double[] tmpd = new double[rj];
                    System.arraycopy(tab[ri],0,tmpd,0,rj);
                    tab[ri] = tmpd;
                    ri++;
                }
                if(ri>=tab.length-1){
                    double[][] tmpdd = new double[2*tab.length][];
                    System.arraycopy(tab,0,tmpdd,0,tab.length);
                    tab = tmpdd;
                }
            }
            catch(IOException ioe){
                line = null;
            }
        }
        try{
            b.close();
        }
        catch(IOException ioe){
            System.out.println(ioe);
        }
        tmp = new double[ri][];
        System.arraycopy(tab,0,tmp,0,ri);
        return tmp;
    }

    //
    // Read the data in the text file using the format as a guide.
    //
    public static Object[] readData(String fn, String fs){
        // Same as the three-argument form with no comment prefix, so every line is parsed.
        return xTextFileReader.readData(fn, fs, null);
    }
    /**
     * Returns one array per % conversion in fs that matched on at least one line, in format order:
     * double[] for f and e, int[] for d and String[] for s. Each array has one entry per line on
     * which any conversion matched. When br_cmt is not null, lines starting with it are skipped in
     * both passes.
     */
    public static Object[] readData(String fn, String fs, String br_cmt){
        //
        // First count the number of lines.
        //
        BufferedReader b = null;
        try{
            b = new BufferedReader(new FileReader(fn));
        }
        catch(IOException ioe){
            System.out.println(ioe);
            throw new UncheckedIOException(ioe);
        }
        String line = "";
        int sz = 0;
        while(line!=null){
            try{
                line = b.readLine();
                // Counts the lines the second pass may store, giving an upper bound for the column
                // arrays; comment lines are left out by the same test as in the second pass.
                if(line!=null&&(br_cmt==null||!line.startsWith(br_cmt))){
                    sz++;
                }
            }
            catch(IOException ioe){
                line = null;
            }
        }
        try{
            b.close();
            // The first reader is at end of file, so a new one is opened for the second pass; if
            // this fails only the message is printed.
            b = new BufferedReader(new FileReader(fn));
        }
        catch(IOException ioe){
            System.out.println(ioe);
        }
        //
        // Now read it out.
        //
        Vector fv = xScanf.parseFormat(fs);
        int fvsz = 0;
        for(int i=0;i<fv.size();i++){
            if(((String)fv.get(i)).startsWith("%")) fvsz++;
        }
        int sfvsz = 0;
        Object[] obs = new Object[fvsz];
        // fc holds the last character of each conversion and chooses the cast for each field
        // below; a conversion ending in a letter other than f, e, d or s gets a char here but no
        // array.
        char[] fc = new char[fvsz];
        for(int i=0;i<fv.size();i++){
            String tmp = (String)fv.get(i);
            if(tmp.startsWith("%")){
                if(tmp.endsWith("f")){
                    obs[sfvsz] = new double[sz];
                }
                else if(tmp.endsWith("e")){
                    obs[sfvsz] = new double[sz];
                }
                else if(tmp.endsWith("d")){
                    obs[sfvsz] = new int[sz];
                }
                else if(tmp.endsWith("s")){
                    obs[sfvsz] = new String[sz];
                }
                fc[sfvsz] = tmp.charAt(tmp.length()-1);
                sfvsz++;
            }
        }
        // sz is reused as the count of stored rows. Rows are packed, so row sz of every column
        // comes from the same line.
        sz = 0;
        // fc_blank[i] stays true until conversion i yields a value on some line; such columns are
        // dropped at the end.
        boolean[] fc_blank = new boolean[fvsz];
        for(int i=0;i<fvsz;i++){
            fc_blank[i] = true;
        }
        line = "";
        while(line!=null){
            try{
                line = b.readLine();
                if(line!=null&&(br_cmt==null||!line.startsWith(br_cmt))){
                    // The loop below treats fields[i] as the value of conversion i and a null
                    // entry as no value; a null fields array skips the line.
                    Object[] fields = xScanf.scanfs(fs,fv,fvsz,line);
                    if(fields!=null){
                        boolean blank = true;
                        for(int i=0;i<fields.length;i++){
                            // A null field leaves its slot at the array default (0, 0.0 or null),
                            // because each row slot is written by one line only.
                            if(fields[i]!=null){
                                if(fc[i]=='f'||fc[i]=='e'){
                                    ((double[])obs[i])[sz] =
                                        ((Double)fields[i]).doubleValue();
                                }
                                else if(fc[i]=='d'){
                                    ((int[])obs[i])[sz] =
                                        ((Integer)fields[i]).intValue();
                                }
                                else if(fc[i]=='s'){
                                    ((String[])obs[i])[sz] =
                                        ((String)fields[i]);
                                }
                                fc_blank[i] = false;
                                blank = false;
                            }
                        }
                        // A line with no matched field does not advance sz, so it adds no row.
                        if(!blank) sz++;
                    }
                }
            }
            catch(IOException ioe){
                line = null;
            }
        }
        //
        // Now recopy non-blank columns.
        //
        Object[] nobs = new Object[fvsz];
        int nfvsz = 0, ofvsz = 0;
        for(int i=0;i<fv.size();i++){
            String tmp = (String)fv.get(i);
            if(tmp.startsWith("%")){
                if(!fc_blank[ofvsz]){
                    if(tmp.endsWith("f")){
                        nobs[nfvsz] = new double[sz];
                    }
                    else if(tmp.endsWith("e")){
                        nobs[nfvsz] = new double[sz];
                    }
                    else if(tmp.endsWith("d")){
                        nobs[nfvsz] = new int[sz];
                    }
                    else if(tmp.endsWith("s")){
                        nobs[nfvsz] = new String[sz];
                    }
                    fc[nfvsz] = tmp.charAt(tmp.length()-1);
                    // Copies the sz packed rows out of the oversized first-pass array into the
                    // kept column.
                    System.arraycopy(obs[ofvsz],0,nobs[nfvsz],0,sz);
                    nfvsz++;
                }
                ofvsz++;
            }
        }
        obs = nobs;
        try{
            b.close();
        }
        catch(IOException ioe){
            System.out.println(ioe);
        }
        return obs;
    }

    //
    // Read the data in the text file using the format as a guide but
    // also return the indices of the rows which were used.
    //
    public static Object[] readDataPlus(String fn, String fs){
        // Same as the three-argument form with no comment prefix.
        return xTextFileReader.readDataPlus(fn, fs, null);
    }
    /**
     * Works as readData(fn, fs, br_cmt), but the returned array has one extra slot, at index fvsz,
     * holding the zero-based file line number of each stored row.
     */
    public static Object[] readDataPlus(String fn, String fs, String br_cmt){
        //
        // First count the number of lines.
        //
        BufferedReader b = null;
        try{
            b = new BufferedReader(new FileReader(fn));
        }
        catch(IOException ioe){
            System.out.println(ioe);
            throw new UncheckedIOException(ioe);
        }
        String line = "";
        int sz = 0;
        while(line!=null){
            try{
                line = b.readLine();
                if(line!=null&&(br_cmt==null||!line.startsWith(br_cmt))){
                    sz++;
                }
            }
            catch(IOException ioe){
                line = null;
            }
        }
        try{
            b.close();
            b = new BufferedReader(new FileReader(fn));
        }
        catch(IOException ioe){
            System.out.println(ioe);
        }
        //
        // Now read it out.
        //
        Vector fv = xScanf.parseFormat(fs);
        int fvsz = 0;
        for(int i=0;i<fv.size();i++){
            if(((String)fv.get(i)).startsWith("%")) fvsz++;
        }
        int sfvsz = 0;
        Object[] obs = new Object[fvsz+1];
        // ridx is sized by the first-pass count, which bounds the number of stored rows.
        int[] ridx = new int[sz];
        char[] fc = new char[fvsz];
        for(int i=0;i<fv.size();i++){
            String tmp = (String)fv.get(i);
            if(tmp.startsWith("%")){
                if(tmp.endsWith("f")){
                    obs[sfvsz] = new double[sz];
                }
                else if(tmp.endsWith("e")){
                    obs[sfvsz] = new double[sz];
                }
                else if(tmp.endsWith("d")){
                    obs[sfvsz] = new int[sz];
                }
                else if(tmp.endsWith("s")){
                    obs[sfvsz] = new String[sz];
                }
                fc[sfvsz] = tmp.charAt(tmp.length()-1);
                sfvsz++;
            }
        }
        sz = 0;
        boolean[] fc_blank = new boolean[fvsz];
        for(int i=0;i<fvsz;i++){
            fc_blank[i] = true;
        }
        // js is the zero-based number of the line just read and counts every line, comment lines
        // included, so ridx refers to positions in the file. With one comment line at the top, the
        // first data row is recorded as 1.
        int js = 0;
        line = "";
        while(line!=null){
            try{
                line = b.readLine();
                if(line!=null&&(br_cmt==null||!line.startsWith(br_cmt))){
                    Object[] fields = xScanf.scanfs(fs,fv,fvsz,line);
                    if(fields!=null){
                        boolean blank = true;
                        for(int i=0;i<fields.length;i++){
                            if(fields[i]!=null){
                                if(fc[i]=='f'||fc[i]=='e'){
                                    ((double[])obs[i])[sz] =
                                        ((Double)fields[i]).doubleValue();
                                }
                                else if(fc[i]=='d'){
                                    ((int[])obs[i])[sz] =
                                        ((Integer)fields[i]).intValue();
                                }
                                else if(fc[i]=='s'){
                                    ((String[])obs[i])[sz] =
                                        ((String)fields[i]);
                                }
                                fc_blank[i] = false;
                                blank = false;
                            }
                        }
                        if(!blank){
                            // Records the file line for row sz at the moment the row is kept, so
                            // ridx[r] belongs to row r of every column.
                            ridx[sz++] = js;
                        }
                    }
                }
                js++;
            }
            catch(IOException ioe){
                line = null;
            }
        }
        //
        // Now recopy non-blank columns.
        //
        Object[] nobs = new Object[fvsz+1];
        int nfvsz = 0, ofvsz = 0;
        for(int i=0;i<fv.size();i++){
            String tmp = (String)fv.get(i);
            if(tmp.startsWith("%")){
                if(!fc_blank[ofvsz]){
                    if(tmp.endsWith("f")){
                        nobs[nfvsz] = new double[sz];
                    }
                    else if(tmp.endsWith("e")){
                        nobs[nfvsz] = new double[sz];
                    }
                    else if(tmp.endsWith("d")){
                        nobs[nfvsz] = new int[sz];
                    }
                    else if(tmp.endsWith("s")){
                        nobs[nfvsz] = new String[sz];
                    }
                    fc[nfvsz] = tmp.charAt(tmp.length()-1);
                    System.arraycopy(obs[ofvsz],0,nobs[nfvsz],0,sz);
                    nfvsz++;
                }
                ofvsz++;
            }
        }
        obs = nobs;
        int[] nridx = new int[sz];
        System.arraycopy(ridx,0,nridx,0,sz);
        // The index array goes at index fvsz, the number of conversions before blank columns are
        // dropped; when columns are dropped, the slots between the last kept column and it stay
        // null.
        obs[fvsz] = nridx;
        try{
            b.close();
        }
        catch(IOException ioe){
            System.out.println(ioe);
        }
        return obs;
    }

    //
    // Read the data in the text file using the format as a guide.
    //
    public static Object[] readData(String[] ln, String fs){
        // Same as the three-argument form with no comment prefix.
        return xTextFileReader.readData(ln, fs, null);
    }
    /**
     * Works like readData(fn, fs, br_cmt) on lines already in memory, so no counting pass is
     * needed: ln.length bounds the rows. Null entries of ln are skipped like comment lines.
     */
    public static Object[] readData(String[] ln, String fs, String br_cmt){
        int sz = ln.length;
        Vector fv = xScanf.parseFormat(fs);
        int fvsz = 0;
        for(int i=0;i<fv.size();i++){
            if(((String)fv.get(i)).startsWith("%")) fvsz++;
        }
        int sfvsz = 0;
        Object[] obs = new Object[fvsz];
        char[] fc = new char[fvsz];
        for(int i=0;i<fv.size();i++){
            String tmp = (String)fv.get(i);
            if(tmp.startsWith("%")){
                if(tmp.endsWith("f")){
                    obs[sfvsz] = new double[sz];
                }
                else if(tmp.endsWith("e")){
                    obs[sfvsz] = new double[sz];
                }
                else if(tmp.endsWith("d")){
                    obs[sfvsz] = new int[sz];
                }
                else if(tmp.endsWith("s")){
                    obs[sfvsz] = new String[sz];
                }
                fc[sfvsz] = tmp.charAt(tmp.length()-1);
                sfvsz++;
            }
        }
        sz = 0;
        boolean[] fc_blank = new boolean[fvsz];
        for(int i=0;i<fvsz;i++){
            fc_blank[i] = true;
        }
        for(int is=0;is<ln.length;is++){
            String line = ln[is];
            if(line!=null&&(br_cmt==null||!line.startsWith(br_cmt))){
                Object[] fields = xScanf.scanfs(fs,fv,fvsz,line);
                if(fields!=null){
                    boolean blank = true;
                    for(int i=0;i<fields.length;i++){
                        if(fields[i]!=null){
                            if(fc[i]=='f'||fc[i]=='e'){
                                ((double[])obs[i])[sz] =
                                    ((Double)fields[i]).doubleValue();
                            }
                            else if(fc[i]=='d'){
                                ((int[])obs[i])[sz] =
                                    ((Integer)fields[i]).intValue();
                            }
                            else if(fc[i]=='s'){
                                ((String[])obs[i])[sz] =
                                    ((String)fields[i]);
                            }
                            fc_blank[i] = false;
                            blank = false;
                        }
                    }
                    if(!blank) sz++;
                }
            }
        }
        //
        // Now recopy non-blank columns.
        //
        Object[] nobs = new Object[fvsz];
        int nfvsz = 0, ofvsz = 0;
        for(int i=0;i<fv.size();i++){
            String tmp = (String)fv.get(i);
            if(tmp.startsWith("%")){
                if(!fc_blank[ofvsz]){
                    if(tmp.endsWith("f")){
                        nobs[nfvsz] = new double[sz];
                    }
                    else if(tmp.endsWith("e")){
                        nobs[nfvsz] = new double[sz];
                    }
                    else if(tmp.endsWith("d")){
                        nobs[nfvsz] = new int[sz];
                    }
                    else if(tmp.endsWith("s")){
                        nobs[nfvsz] = new String[sz];
                    }
                    fc[nfvsz] = tmp.charAt(tmp.length()-1);
                    System.arraycopy(obs[ofvsz],0,nobs[nfvsz],0,sz);
                    nfvsz++;
                }
                ofvsz++;
            }
        }
        obs = nobs;
        return obs;
    }

    //
    // Read the data in the text file using the format as a guide but
    // also return the indices of the rows which were used.
    //
    public static Object[] readDataPlus(String[] ln, String fs){
        // Same as the three-argument form with no comment prefix.
        return xTextFileReader.readDataPlus(ln, fs, null);
    }
    /**
     * Like readData(ln, fs, br_cmt), with the position in ln of each stored row added at index
     * fvsz of the result.
     */
    public static Object[] readDataPlus(String[] ln, String fs, String br_cmt){
        int sz = ln.length;
        Vector fv = xScanf.parseFormat(fs);
        int fvsz = 0;
        for(int i=0;i<fv.size();i++){
            if(((String)fv.get(i)).startsWith("%")) fvsz++;
        }
        int sfvsz = 0;
        Object[] obs = new Object[fvsz+1];
        int[] ridx = new int[sz];
        char[] fc = new char[fvsz];
        for(int i=0;i<fv.size();i++){
            String tmp = (String)fv.get(i);
            if(tmp.startsWith("%")){
                if(tmp.endsWith("f")){
                    obs[sfvsz] = new double[sz];
                }
                else if(tmp.endsWith("e")){
                    obs[sfvsz] = new double[sz];
                }
                else if(tmp.endsWith("d")){
                    obs[sfvsz] = new int[sz];
                }
                else if(tmp.endsWith("s")){
                    obs[sfvsz] = new String[sz];
                }
                fc[sfvsz] = tmp.charAt(tmp.length()-1);
                sfvsz++;
            }
        }
        sz = 0;
        boolean[] fc_blank = new boolean[fvsz];
        for(int i=0;i<fvsz;i++){
            fc_blank[i] = true;
        }
        for(int is=0;is<ln.length;is++){
            String line = ln[is];
            if(line!=null&&(br_cmt==null||!line.startsWith(br_cmt))){
                Object[] fields = xScanf.scanfs(fs,fv,fvsz,line);
                if(fields!=null){
                    boolean blank = true;
                    for(int i=0;i<fields.length;i++){
                        if(fields[i]!=null){
                            if(fc[i]=='f'||fc[i]=='e'){
                                ((double[])obs[i])[sz] =
                                    ((Double)fields[i]).doubleValue();
                            }
                            else if(fc[i]=='d'){
                                ((int[])obs[i])[sz] =
                                    ((Integer)fields[i]).intValue();
                            }
                            else if(fc[i]=='s'){
                                ((String[])obs[i])[sz] =
                                    ((String)fields[i]);
                            }
                            fc_blank[i] = false;
                            blank = false;
                        }
                    }
                    if(!blank){
                        // is is the index in ln, counting null and comment entries, so ridx maps
                        // each row back to its source line.
                        ridx[sz++] = is;
                    }
                }
            }
        }
        //
        // Now recopy non-blank columns.
        //
        Object[] nobs = new Object[fvsz+1];
        int nfvsz = 0, ofvsz = 0;
        for(int i=0;i<fv.size();i++){
            String tmp = (String)fv.get(i);
            if(tmp.startsWith("%")){
                if(!fc_blank[ofvsz]){
                    if(tmp.endsWith("f")){
                        nobs[nfvsz] = new double[sz];
                    }
                    else if(tmp.endsWith("e")){
                        nobs[nfvsz] = new double[sz];
                    }
                    else if(tmp.endsWith("d")){
                        nobs[nfvsz] = new int[sz];
                    }
                    else if(tmp.endsWith("s")){
                        nobs[nfvsz] = new String[sz];
                    }
                    fc[nfvsz] = tmp.charAt(tmp.length()-1);
                    System.arraycopy(obs[ofvsz],0,nobs[nfvsz],0,sz);
                    nfvsz++;
                }
                ofvsz++;
            }
        }
        obs = nobs;
        int[] nridx = new int[sz];
        System.arraycopy(ridx,0,nridx,0,sz);
        obs[fvsz] = nridx;
        return obs;
    }

    //
    // Read in a binary mask.
    //
    public static Object[] readMask(String fn){
        // Returns {mx, my, mz, boolean[mx*my*mz]}: mx cells per line, my lines per layer and mz
        // layers, with layers separated by runs of blank or whitespace-only lines. A line holds
        // either comma-separated integers, where 0 is false, or one character per cell, where 1, @
        // and * are true. Cells are stored in file order, so cell k of line j in layer i lands at
        // k + j*mx + i*mx*my.
        int mx = 0, my = 0, mz = 0;
        //
        // Count the number of entries.
        //
        BufferedReader b = null;
        // msks keeps only the non-blank lines, so the second pass sees the cells without layer
        // breaks.
        Vector msks = new Vector();
        try{
            b = new BufferedReader(new FileReader(fn));
        }
        catch(IOException ioe){
            System.out.println(ioe);
            throw new UncheckedIOException(ioe);
        }
        String line = "";
        // lc counts lines read, extraBlanks counts blank lines that directly follow another blank
        // line, and lastBlank holds the index of the last blank line (-1 before any).
        int lc = 0,extraBlanks = 0, lastBlank = -1;
        while(line!=null){
            try{
                line = b.readLine();
                if(line!=null){
                    if(line.trim().length()==0){
                        // Only the first blank line of a run ends a layer. Further blank lines in
                        // the same run only increase extraBlanks.
                        if(lastBlank+1!=lc){
                            // my is set once, at the first layer break: lines read minus blank
                            // lines that followed a blank. A leading blank line counts as extra
                            // because lastBlank+1 equals lc at 0, so a blank line, three data
                            // lines and a blank line give my = 4 - 1 = 3.
                            if(my==0) my = lc - extraBlanks;
                            // Each run of blank lines after data adds one layer; a leading blank
                            // run takes the other branch and adds none.
                            if(lc>=0) mz++;
                        }
                        else{
                            extraBlanks++;
                        }
                        lastBlank = lc;
                    }
                    else{
                        // mx is taken from the first non-blank line only; later lines are not
                        // checked against it.
                        if(mx==0){
                            //
                            // Count the entries, comma separated or one
                            // per character
                            //
                            String tmpline = line;
                            // In comma mode mx counts commas, so "1,0,1," gives 3; the second pass
                            // likewise reads only the cells followed by a comma.
                            if(tmpline.indexOf(',')>=0){
                                while(tmpline.indexOf(',')>=0){
                                    tmpline = tmpline.substring(tmpline.indexOf(',')+1);
                                    mx++;
                                }
                            }
                            else{
                                // In character mode every character of the trimmed line is one
                                // cell, so "1 0*" gives mx = 4.
                                mx = tmpline.trim().length();
                            }
                        }
                    }
                }
                // lc is also incremented for the final null read, so at the end it is one more
                // than the number of lines; the formulas below take this into account.
                lc++;
                if(line!=null&&line.trim().length()>0){
                    msks.add(line);
                }
            }
            catch(IOException ioe2){
                line = null;
            }
        }
        // With no layer break, my is every line read: four data lines give lc = 5 after the null
        // read, so my = 5 - 0 - 1 = 4.
        if(my==0)my = lc - extraBlanks - 1;
        // If the file did not end right after a blank line, the data after the last break is one
        // more layer. For example, 3 lines, a blank, then 3 more lines gives lc=8, lastBlank=3, mz=2.
        if(lastBlank+2!=lc) mz++;
        try{
            b.close();
        }
        catch(IOException ioe){
            System.out.println(ioe);
        }
        //
        // Now extract the points.
        //
        boolean[] msk2res = new boolean[mx*my*mz];
        int idx = 0;
        for(int i=0;i<msks.size();i++){
            line = (String)msks.get(i);
            if(line.indexOf(',')>=0){
                while(line.indexOf(',')>=0){
                    String cell = line.substring(0,line.indexOf(','));
                    // Comma cells are parsed as integers, 0 giving false and any other value true.
                    // The cells are not trimmed, so text such as " 1" makes Integer.parseInt throw
                    // NumberFormatException.
                    if(Integer.parseInt(cell)==0){
                        msk2res[idx++] = false;
                    }
                    else{
                        msk2res[idx++] = true;
                    }
                    line = line.substring(line.indexOf(',')+1);
                }
            }
            else{
                while(line.length()>0){
                    String cell = line.substring(0,1);
                    // Characters 1, @ and * are true; any other character, a space included, is
                    // false and still takes a cell.
                    if(cell.equals("1")||cell.equals("@")||cell.equals("*")){
                        msk2res[idx++] = true;
                    }
                    else{
                        msk2res[idx++] = false;
                    }
                    line = line.substring(1);
                }
            }
        }
        // Sizes are boxed as Integer at indices 0 to 2 and the mask is at 3; callers cast each
        // entry.
        Object[] res = new Object[4];
        res[0] = new Integer(mx);
        res[1] = new Integer(my);
        res[2] = new Integer(mz);
        res[3] = msk2res;
        return res;
    }

    //
    // Read in a binary mask, one array per layer.
    //
    public static Object[] nreadMask(String fn){
        // Same scan as readMask, but returns the cells as boolean[mz][mx*my], one row per layer.
        int mx = 0, my = 0, mz = 0;
        //
        // Count the number of entries.
        //
        BufferedReader b = null;
        Vector msks = new Vector();
        try{
            b = new BufferedReader(new FileReader(fn));
        }
        catch(IOException ioe){
            System.out.println(ioe);
            throw new UncheckedIOException(ioe);
        }
        String line = "";
        int lc = 0,extraBlanks = 0, lastBlank = -1;
        while(line!=null){
            try{
                line = b.readLine();
                if(line!=null){
                    if(line.trim().length()==0){
                        if(lastBlank+1!=lc){
                            if(my==0) my = lc - extraBlanks;
                            if(lc>=0) mz++;
                        }
                        else{
                            extraBlanks++;
                        }
                        lastBlank = lc;
                    }
                    else{
                        if(mx==0){
                            //
                            // Count the entries, comma separated or one
                            // per character
                            //
                            String tmpline = line;
                            if(tmpline.indexOf(',')>=0){
                                while(tmpline.indexOf(',')>=0){
                                    tmpline = tmpline.substring(tmpline.indexOf(',')+1);
                                    mx++;
                                }
                            }
                            else{
                                mx = tmpline.trim().length();
                            }
                        }
                    }
                }
                lc++;
                if(line!=null&&line.trim().length()>0){
                    msks.add(line);
                }
            }
            catch(IOException ioe2){
                line = null;
            }
        }
        if(my==0)my = lc - extraBlanks - 1;
        if(lastBlank+2!=lc) mz++;
        try{
            b.close();
        }
        catch(IOException ioe){
            System.out.println(ioe);
        }
        //
        // Now extract the points.
        //
        boolean[][] msk2res = new boolean[mz][mx*my];
        int idx = 0, idz = 0;
        for(int i=0;i<msks.size();i++){
            line = (String)msks.get(i);
            if(line.indexOf(',')>=0){
                while(line.indexOf(',')>=0){
                    String cell = line.substring(0,line.indexOf(','));
                    if(Integer.parseInt(cell)==0){
                        msk2res[idz][idx++] = false;
                    }
                    else{
                        msk2res[idz][idx++] = true;
                    }
                    line = line.substring(line.indexOf(',')+1);
                    // After mx*my cells, idx wraps to 0 and idz moves to the next layer; with mx =
                    // 3 and my = 2, the seventh cell becomes cell 0 of layer 1.
                    if(idx==mx*my){
                        idx = 0;
                        idz++;
                    }
                }
            }
            else{
                while(line.length()>0){
                    String cell = line.substring(0,1);
                    if(cell.equals("1")||cell.equals("@")||cell.equals("*")){
                        msk2res[idz][idx++] = true;
                    }
                    else{
                        msk2res[idz][idx++] = false;
                    }
                    line = line.substring(1);
                    if(idx==mx*my){
                        idx = 0;
                        idz++;
                    }
                }
            }
        }
        Object[] res = new Object[4];
        res[0] = new Integer(mx);
        res[1] = new Integer(my);
        res[2] = new Integer(mz);
        res[3] = msk2res;
        return res;
    }

    //
    // Read in an integer mask.
    //
    public static Object[] readIntMask(String fn){
        // Same layout as readMask, but each cell keeps its integer value, and the result at index
        // 3 is an int[mx*my*mz].
        int mx = 0, my = 0, mz = 0;
        //
        // Count the number of entries.
        //
        BufferedReader b = null;
        Vector msks = new Vector();
        try{
            b = new BufferedReader(new FileReader(fn));
        }
        catch(IOException ioe){
            System.out.println(ioe);
            throw new UncheckedIOException(ioe);
        }
        String line = "";
        int lc = 0,extraBlanks = 0, lastBlank = -1;
        while(line!=null){
            try{
                line = b.readLine();
                if(line!=null){
                    // Unlike readMask, only a truly empty line breaks layers; a line of spaces is
                    // kept as data, and in character mode its spaces count as cells.
                    if(line.length()==0){
                        if(lastBlank+1!=lc){
                            if(my==0) my = lc - extraBlanks;
                            if(lc>=0) mz++;
                        }
                        else{
                            extraBlanks++;
                        }
                        lastBlank = lc;
                    }
                    else{
                        if(mx==0){
                            //
                            // Count the entries, comma separated or one
                            // per character
                            //
                            String tmpline = line;
                            if(tmpline.indexOf(',')>=0){
                                while(tmpline.indexOf(',')>=0){
                                    tmpline = tmpline.substring(tmpline.indexOf(',')+1);
                                    mx++;
                                }
                            }
                            else{
                                // mx is the untrimmed length here, so leading or trailing spaces
                                // add cells.
                                mx = tmpline.length();
                            }
                        }
                    }
                }
                lc++;
                if(line!=null&&line.length()>0){
                    msks.add(line);
                }
            }
            catch(IOException ioe2){
                line = null;
            }
        }
        if(my==0)my = lc - extraBlanks - 1;
        if(lastBlank+2!=lc) mz++;
        try{
            b.close();
        }
        catch(IOException ioe){
            System.out.println(ioe);
        }
        //
        // Now extract the points.
        //
        int[] msk2res = new int[mx*my*mz];
        int idx = 0;
        for(int i=0;i<msks.size();i++){
            line = (String)msks.get(i);
            if(line.indexOf(',')>=0){
                while(line.indexOf(',')>=0){
                    // Comma cells are trimmed before parsing, so " 12" reads as 12; a non-integer
                    // cell makes parseInt throw.
                    String cell = line.substring(0,line.indexOf(',')).trim();
                    msk2res[idx++] = Integer.parseInt(cell);
                    line = line.substring(line.indexOf(',')+1);
                }
            }
            else{
                while(line.length()>0){
                    String cell = line.substring(0,1);
                    // In character mode each digit character is its own value from 0 to 9 and
                    // every other character stores 0, so values above 9 need comma mode.
                    if(Character.isDigit(cell.charAt(0))){
                        msk2res[idx++] = Integer.parseInt(cell);
                    }
                    else{
                        msk2res[idx++] = 0;
                    }
                    line = line.substring(1);
                }
            }
        }
        Object[] res = new Object[4];
        res[0] = new Integer(mx);
        res[1] = new Integer(my);
        res[2] = new Integer(mz);
        res[3] = msk2res;
        return res;
    }
    
    //
    // Print an ASCII representation of the mask.
    //
    public static void printMsk(int mx, int my, int mz, boolean[] msk){
        // Prints the sizes, then each layer as a grid framed by column numbers mod 10 above and
        // below and row numbers mod 10 on both sides; true cells print * and false ones a space.
        System.out.println();
        System.out.println("mx = "+mx);
        System.out.println("my = "+my);
        System.out.println("mz = "+mz);
        System.out.println();
        for(int i=0;i<mz;i++){
            System.out.println(i+":");
            System.out.print("  ");
            for(int j=0;j<mx;j++){
                System.out.print(j%10);
            }
            System.out.println();
            System.out.print("  ");
            for(int j=0;j<mx;j++){
                System.out.print("-");
            }
            System.out.println();
            for(int j=0;j<my;j++){
                System.out.print((j%10)+"|");
                for(int k=0;k<mx;k++){
                    // Same indexing as the mask readers, with x fastest: with mx = 4 and my = 3,
                    // cell k = 1 of row j = 2 in layer i = 1 is at 1 + 8 + 12 = 21.
                    if(msk[k+j*mx+i*mx*my]){
                        System.out.print("*");
                    }
                    else{
                        System.out.print(" ");
                    }
                }
                System.out.println("|"+(j%10));
            }
            System.out.print("  ");
            for(int j=0;j<mx;j++){
                System.out.print("-");
            }
            System.out.println();
            System.out.print("  ");
            for(int j=0;j<mx;j++){
                System.out.print(j%10);
            }
            System.out.println();
        }
        System.out.println();
    }
    /**
     * Prints an integer mask in the same frame as the boolean version; cells above 0 print one
     * symbol derived from the value modulo 62, and cells at 0 or below print a space.
     */
    public static void printMsk(int mx, int my, int mz, int[] msk){
        System.out.println();
        System.out.println("mx = "+mx);
        System.out.println("my = "+my);
        System.out.println("mz = "+mz);
        System.out.println();
        for(int i=0;i<mz;i++){
            System.out.println(i+":");
            System.out.print("  ");
            for(int j=0;j<mx;j++){
                System.out.print(j%10);
            }
            System.out.println();
            System.out.print("  ");
            for(int j=0;j<mx;j++){
                System.out.print("-");
            }
            System.out.println();
            for(int j=0;j<my;j++){
                System.out.print((j%10)+"|");
                for(int k=0;k<mx;k++){
                    int idx = k+j*mx+i*mx*my;
                    if(msk[idx]>0){
                        // The remainder is below 62, so written in base 62 by xConvertBaseN it is
                        // a single digit and the grid stays aligned; values 62 apart print the
                        // same symbol.
                        long val = msk[idx]%62;
                        String v = xConvertBase.xConvertBaseN(""+val,10,62,null,null);
                        System.out.print(v);
                    }
                    else{
                        System.out.print(" ");
                    }
                }
                System.out.println("|"+(j%10));
            }
            System.out.print("  ");
            for(int j=0;j<mx;j++){
                System.out.print("-");
            }
            System.out.println();
            System.out.print("  ");
            for(int j=0;j<mx;j++){
                System.out.print(j%10);
            }
            System.out.println();
        }
        System.out.println();
    }
    /**
     * Prints one or two boolean masks in the same frame. When msk2 is null the output matches the
     * one-mask version; otherwise msk2 is indexed like msk and its true cells print @.
     */
    public static void printMsk(int mx, int my, int mz, boolean[] msk,
                                boolean[] msk2){
        System.out.println();
        System.out.println("mx = "+mx);
        System.out.println("my = "+my);
        System.out.println("mz = "+mz);
        System.out.println();
        for(int i=0;i<mz;i++){
            System.out.println(i+":");
            System.out.print("  ");
            for(int j=0;j<mx;j++){
                System.out.print(j%10);
            }
            System.out.println();
            System.out.print("  ");
            for(int j=0;j<mx;j++){
                System.out.print("-");
            }
            System.out.println();
            for(int j=0;j<my;j++){
                System.out.print((j%10)+"|");
                for(int k=0;k<mx;k++){
                    int idx = k+j*mx+i*mx*my;
                    if(msk2==null){
                        if(msk[idx]){
                            System.out.print("*");
                        }
                        else{
                            System.out.print(" ");
                        }
                    }
                    else{
                        // msk2 takes precedence, so a cell that is true in both masks prints @.
                        if(msk2[idx]){
                            System.out.print("@");
                        }
                        else if(msk[idx]){
                            System.out.print("*");
                        }
                        else{
                            System.out.print(" ");
                        }
                    }
                }
                System.out.println("|"+(j%10));
            }
            System.out.print("  ");
            for(int j=0;j<mx;j++){
                System.out.print("-");
            }
            System.out.println();
            System.out.print("  ");
            for(int j=0;j<mx;j++){
                System.out.print(j%10);
            }
            System.out.println();
        }
        System.out.println();
    }
}
