/*
 * Builds a lookup from category number to its position in a comma-separated list stored,
 * raw-deflate compressed, in the asset cat_rk.db. Only the first line is read, and indexOf answers
 * -1 for any number not in it.
 */
package com.lorritec.launcher.mode.category;

import android.content.Context;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class CategoryIndex
{
    private final SparseIntArray positions = new SparseIntArray();

    public CategoryIndex(Context ctx)
    {
        BufferedReader reader = null;
        try
        {
            InflaterInputStream inStream = new InflaterInputStream(
                    ctx.getAssets().open("cat_rk.db"), new Inflater(true) );
            reader = new BufferedReader(new InputStreamReader(inStream));
            // For example, a first line "5,2,9" gives indexOf(2) == 1. A failure while reading or
            // parsing is swallowed, and the entries stored before it are kept. A repeated number
            // keeps its last position.
            String[] data = reader.readLine().split(",");
            int length = data.length;
            for (int i = 0; i < length; i++)
            {
                positions.put(Integer.parseInt(data[i]), i);
            }
        }
        catch (Exception error)
        {
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException closeError)
            {
            }
        }
    }

    public int indexOf(int category)
    {
        return positions.get(category, -1);
    }
}
