/*
 * Serializable type with only a version id and no fields or methods.
 */
package com.example.accustomtree.accustom.activity;

import java.io.Serializable;

public class SettingHabitBean implements Serializable {


    private static final long serialVersionUID = 1L;


}
