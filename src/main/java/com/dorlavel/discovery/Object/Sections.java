/*
 * Deserialises a JSON file into a Sections object whose Section list Gson fills by field name, and
 * finds sections by numeric id.
 */
package com.dorlavel.discovery.Object;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.FileReader;
import java.util.List;

public class Sections {
    public List<Section> Section;

    public static Sections ParserFromJson(File FilePath) throws IOException {
        Gson gson = new Gson();
        try (BufferedReader bReader = new BufferedReader(new FileReader(FilePath))) {
            return gson.fromJson(bReader,Sections.class);
        }
    }

    public Section GetSection(int sectionId)
    {
        // A linear scan that returns the first match, so duplicate ids resolve to the earliest
        // entry.
        for(Section aSection : Section)
        {
            if(aSection.Id==sectionId)
                return aSection;
        }
        // Null means no section has that id.
        return null;
    }
}
