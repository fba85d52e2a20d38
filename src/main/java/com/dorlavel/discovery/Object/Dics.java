package com.dorlavel.discovery.Object;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashMap;
import java.util.List;

public class Dics {
    public static HashMap<String, Dic> ParserFromDicJson(File FilePath) throws FileNotFoundException {

        Gson gson = new Gson();
        BufferedReader bReader = new BufferedReader(new FileReader(FilePath));
        return gson.fromJson(bReader, new TypeToken< HashMap<String,Dic> >(){  }.getType());
    }
    public List<Dic> Dic;



}
