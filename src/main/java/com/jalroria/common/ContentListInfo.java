/*
 * Mutable row model with generic slots: six strings, an int that starts at 0, a string array, a
 * checkbox state and a second boolean flag, all set and read through plain accessors.
 * CustomPopupAdapter reads Item1 and Item2 as a row's two text lines and toggles the checkbox
 * state.
 */
package com.jalroria.common;

import java.util.Arrays;

public class ContentListInfo {
    private String Item1;
    private String Item2;
    private String Item3;
    private String Item4;
    private String Item5;
    private String Item6;
    private String[] Item8;
    private int Item7 = 0;

    /**
     * Read and written by CustomPopupAdapter's check methods; false until set.
     */
    private boolean bCheckBox;
    /**
     * Exposed as getBoolItem and setBoolItem rather than under its own name.
     */
    private boolean bFlag;

    public boolean getBoolItem() {
        return bFlag;
    }
    public boolean getCheckBox() {
        return bCheckBox;
    }
    public String getItem1() {
        return Item1;
    }
    public String getItem2() {
        return Item2;
    }
    public String getItem3() {
        return Item3;
    }
    public String getItem4() {
        return Item4;
    }
    public String getItem5() {
        return Item5;
    }

    public String getItem6() {
        return Item6;
    }
    public int getItem7() {
            return Item7;
        }
    public String[] getItem8() {
        return Item8;
    }
    public void setBoolItem(boolean bFlag) {
        this.bFlag = bFlag;
    }
    public void setCheckBox(boolean bCheckBox) {
        this.bCheckBox = bCheckBox;
    }
    public void setItem1(String item) {
        this.Item1 = item;
    }
    public void setItem2(String item) {
        this.Item2 = item;
    }
    public void setItem3(String item) {
        this.Item3 = item;
    }
    public void setItem4(String item) {
        this.Item4 = item;
    }
    public void setItem5(String item) {
        this.Item5 = item;
    }
    public void setItem6(String item) {
        this.Item6 = item;
    }
    public void setItem7(int item) {
        this.Item7 = item;
    }
    /**
     * Keeps the caller's array itself, so later changes to that array show through getItem8.
     */
    public void setItem8(String[] item) {
        this.Item8 = item;
    }

    @Override
    public String toString() {
        // Item8 is printed with Arrays.toString and placed before Item7.
        return "ContentListInfo [Item1=" + Item1 + ", Item2=" + Item2 + ", Item3=" + Item3 + ", Item4=" + Item4 + ", Item5=" + Item5
                + ", Item6=" + Item6 + ", Item8=" + Arrays.toString(Item8) + ", Item7=" + Item7 + ", bCheckBox=" + bCheckBox
                + ", bFlag=" + bFlag + "]";
    }
}
