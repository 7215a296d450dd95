package com.cyrilin.a5espells.Model;

/**
 * One entry of the source file: its name, acronym, whether it is enabled, and its index in the
 * file's array.
 */
public class Source {
    private final String name, acro;
    private boolean checked;
    private int index;

    public Source(String name, String acro, boolean checked, int index) {
        this.name = name;
        this.acro = acro;
        this.checked = checked;
        this.index = index;
    }

    public String getName() { return name; }
    public String getAcro() { return acro; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
}
