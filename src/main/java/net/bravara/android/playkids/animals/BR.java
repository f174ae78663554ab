/*
 * Integer ids for bindable names, numbered from zero with _all first.
 */
package net.bravara.android.playkids.animals;

public class BR {
    public static final int _all = 0;
    public static final int message = 1;
    public static final int spannableTitleStringResourceId = 2;
    public static final int viewModel = 3;
}
