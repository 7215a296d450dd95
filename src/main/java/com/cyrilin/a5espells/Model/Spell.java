/*
 * Holds one spell's display fields as strings plus three flags, of which only the favourite flag
 * can change after construction. The four static comparators sort spells by name, ignoring case,
 * or by level, either way up.
 */
package com.cyrilin.a5espells.Model;

import java.util.Comparator;

/**
 * One spell of the list, as SpellListFragment builds it from the source file.
 */
public class Spell {
    /**
     * The level is kept as a string, but the level comparators parse it. So every spell sorted by
     * level needs a level of plain digits, or Integer.parseInt throws NumberFormatException in the
     * middle of the sort.
     */
    private final String name, source, fullSource, level, school, time, range, components, duration, classes;
    private final boolean iscon, isrit;
    private boolean isfav;

    public Spell(String name, String source, String fullSource, String level, String school, String time,
                 String range, String components, String duration, String classes,
                 boolean iscon, boolean isrit, boolean isfav) {
        this.name = name;
        this.source = source;
        this.fullSource = fullSource;
        this.level = level;
        this.school = school;
        this.time = time;
        this.range = range;
        this.components = components;
        this.duration = duration;
        this.classes = classes;
        this.iscon = iscon;
        this.isrit = isrit;
        this.isfav = isfav;
    }

    public String getName() { return name; }
    public String getSource() { return source; }
    public String getFullSource() { return fullSource; }
    public String getLevel() { return level; }
    public String getSchool() { return school; }
    public String getTime() { return time; }
    public String getRange() { return range; }
    public String getComponents() { return components; }
    public String getDuration() { return duration; }
    public String getClasses() { return classes; }
    public boolean getIscon() { return iscon; }
    public boolean getIsrit() { return isrit; }
    public boolean getIsfav() { return isfav; }

    public void setIsfav(boolean isfav) { this.isfav = isfav; }

    /**
     * The descending orders swap the arguments instead of negating the result. For example,
     * "apple" comes before "Bolt" ascending and after it descending, whatever the case of either
     * name.
     */
    public static final Comparator<Spell> BY_NAMEASC = (a, b) -> a.name.compareToIgnoreCase(b.name);
    public static final Comparator<Spell> BY_NAMEDSC = (a, b) -> b.name.compareToIgnoreCase(a.name);
    // Levels are compared as numbers, so "10" comes after "9".
    public static final Comparator<Spell> BY_LVASC = (a, b) -> Integer.compare(Integer.parseInt(a.level), Integer.parseInt(b.level));
    public static final Comparator<Spell> BY_LVDSC = (a, b) -> Integer.compare(Integer.parseInt(b.level), Integer.parseInt(a.level));
}
