/*
 * Loads a JSON file whose top-level object maps string keys to Dic entries, returning them as a
 * HashMap built by Gson.
 */
package com.dorlavel.discovery.Object;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.FileReader;
import java.util.HashMap;
import java.util.List;

public class Dics {
    public static HashMap<String, Dic> ParserFromDicJson(File FilePath) throws IOException {

        Gson gson = new Gson();
        try (BufferedReader bReader = new BufferedReader(new FileReader(FilePath))) {
            // The TypeToken keeps the generic map type at runtime, so Gson builds Dic values
            // instead of raw maps.
            return gson.fromJson(bReader, new TypeToken< HashMap<String,Dic> >(){  }.getType());
        }
    }
    public List<Dic> Dic;



}
