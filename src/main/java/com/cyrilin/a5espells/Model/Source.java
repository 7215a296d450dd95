package com.cyrilin.a5espells.Model;

/**
 * One entry of the source file: its name, acronym, whether it is enabled, and its index in the
 * file's array (json).
 */
public class Source {
    private final String name, acro;
    private boolean checked;
    private int json;

    public Source(String name, String acro, boolean checked, int json) {
        this.name = name;
        this.acro = acro;
        this.checked = checked;
        this.json = json;
    }

    public String getName() { return name; }
    public String getAcro() { return acro; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public int getJson() { return json; }
    public void setJson(int json) { this.json = json; }
}
