/*
 * A dialogue line's bilingual title and text, media range and dictionary words.
 */
package com.dorlavel.discovery.Object;

import java.util.List;

public class Dia {
    public Lang Title;
    public Lang Text;
    public MTC MTC;
    public List<DiaDic> diadic;
}
