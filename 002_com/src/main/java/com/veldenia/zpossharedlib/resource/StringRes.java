/*
 * Loads CSV records of ID and text from the stream a subclass supplies into a map, then serves
 * formatted messages from that map. tryLoad must run before getString, because getString reads the
 * map that tryLoad creates. Each tryLoad call starts a fresh map. A failure partway through leaves
 * the entries read so far.
 */
package com.veldenia.zpossharedlib.resource;

import android.util.ArrayMap;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public abstract class StringRes implements IStringRes
{
    private ArrayMap<Integer, String> values_;

    protected abstract InputStream getInputStream();

    public StringRes()
    {
    }

    public void tryLoad() throws Exception
    {
        values_ = new ArrayMap<>();
        CSVReader csvReader = null;

        String charsetName = "UTF-8";
        // A Russian default locale reads the bytes as Windows-1251; every other locale reads them
        // as UTF-8.
        if (Locale.getDefault().getLanguage().equals("ru"))
            charsetName = "Windows-1251";

        // Quoted fields may contain commas, so a text such as "Total, %d" stays one field.
        CSVParser parser = new CSVParserBuilder()
                .withSeparator(',')
                .withQuoteChar('"')
                .withIgnoreQuotations(false).build();

        csvReader = new CSVReaderBuilder(new InputStreamReader(getInputStream(), charsetName))
                .withSkipLines(0)
                .withCSVParser(parser)
                .build();

        try
        {
            String[] csvline;

            //счетчик строк
            int line = 1;
            while ((csvline = csvReader.readNext()) != null)
            {
                // Each record needs exactly an ID and a text; a stray unquoted comma gives three
                // fields and aborts the load.
                if (csvline.length != 2)
                    throw new Exception("String raw resource: format is wrong on the line " + line);

                Integer key = null;
                try
                {
                    key = Integer.valueOf(csvline[0]);
                }
                catch (NumberFormatException ex)
                {
                    throw new Exception("String raw resource: invalid ID on the line " + line);
                }
                // ArrayMap.put returns the previous value, so a non-null result means the ID
                // already appeared, as when two records both start with 5.
                if (values_.put(key, csvline[1]) != null)
                {
                    throw new Exception("String raw resource: duplicate key on the line " + line);
                }


                ++line;
            }
        }
        finally
        {
            csvReader.close();
        }
    }

    /**
     * If record 5 is "Total %d", getString(5, 3) gives "Total 3", while getString(5) fails to
     * format and returns the incorrect-parameters text.
     */
    @Override
    public String getString(int messageID, Object... args) {
        String res = null;

        String tmp = values_.get(messageID);
        try {
            if (tmp != null)
                res = String.format(tmp, args);
            else
                res = "Resource " + messageID + " is not found!";
        } catch (Exception e) {
            res = "Incorrect parameters of resource " + messageID + "!";
        }

        return res;
    }
}
