package com.jalroria.common;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * ListView holder 클래스 정의
 */
class PopupViewHolder {
    /**
     * Row view cache stored in the view tag to skip repeated findViewById.
     */
    TextView text1;
    TextView text2;
    CheckBox checkBox;
}
