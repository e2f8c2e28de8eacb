/*
 * Maps smiley tokens to drawables and turns a text into a Spannable in which every token shows as
 * its image. The static block fills smiles in declaration order. getSmiledText walks that map,
 * resolves each drawable by name at run time and spans every match of its token. A token whose
 * drawable is missing from the package stays plain text. containsKey tests whether one string is
 * exactly a token.
 */
package com.example.accustomtree.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Smiley tokens and the drawables ee_1 to ee_35 that stand for them. The fields are read by name
 * through reflection (FoundFragment, RecordActivity), so keep them unobfuscated.
 */
public class SmileUtils {

	public static final String ee_1 = "[^_^]";
	public static final String ee_2 = "[^o^]";
	public static final String ee_3 = "[>_<]";
	public static final String ee_4 = "[T_T]";
	public static final String ee_5 = "[-_-]";
	public static final String ee_6 = "[o_O]";
	public static final String ee_7 = "[=_=]";
	public static final String ee_8 = "[*_*]";
	public static final String ee_9 = "[@_@]";
	public static final String ee_10 = "[+_+]";
	public static final String ee_11 = "[~_~]";
	public static final String ee_12 = "[;_;]";
	public static final String ee_13 = "[x_x]";
	public static final String ee_14 = "[^3^]";
	public static final String ee_15 = "[>o<]";
	public static final String ee_16 = "[O_O]";
	public static final String ee_17 = "[u_u]";
	public static final String ee_18 = "[$_$]";
	public static final String ee_19 = "[#_#]";
	public static final String ee_20 = "[?_?]";
	public static final String ee_21 = "[!_!]";
	public static final String ee_22 = "[v_v]";
	public static final String ee_23 = "[q_p]";
	public static final String ee_24 = "[n_n]";
	public static final String ee_25 = "[0_0]";
	public static final String ee_26 = "[z_z]";
	public static final String ee_27 = "[e_e]";
	public static final String ee_28 = "[>_>]";
	public static final String ee_29 = "[<_<]";
	public static final String ee_30 = "[^v^]";
	public static final String ee_31 = "[o.o]";
	public static final String ee_32 = "[-.-]";
	public static final String ee_33 = "[^.^]";
	public static final String ee_34 = "[>.<]";
	public static final String ee_35 = "[*.*]";

	/** token -> drawable name */
	private static final Map<String, String> smiles = new LinkedHashMap<String, String>();

	static {
		// LinkedHashMap keeps this insertion order, so getSmiledText tries ee_1 first and ee_35
		// last. Each value must equal a drawable resource name exactly, or that token is skipped.
		smiles.put(ee_1, "ee_1");
		smiles.put(ee_2, "ee_2");
		smiles.put(ee_3, "ee_3");
		smiles.put(ee_4, "ee_4");
		smiles.put(ee_5, "ee_5");
		smiles.put(ee_6, "ee_6");
		smiles.put(ee_7, "ee_7");
		smiles.put(ee_8, "ee_8");
		smiles.put(ee_9, "ee_9");
		smiles.put(ee_10, "ee_10");
		smiles.put(ee_11, "ee_11");
		smiles.put(ee_12, "ee_12");
		smiles.put(ee_13, "ee_13");
		smiles.put(ee_14, "ee_14");
		smiles.put(ee_15, "ee_15");
		smiles.put(ee_16, "ee_16");
		smiles.put(ee_17, "ee_17");
		smiles.put(ee_18, "ee_18");
		smiles.put(ee_19, "ee_19");
		smiles.put(ee_20, "ee_20");
		smiles.put(ee_21, "ee_21");
		smiles.put(ee_22, "ee_22");
		smiles.put(ee_23, "ee_23");
		smiles.put(ee_24, "ee_24");
		smiles.put(ee_25, "ee_25");
		smiles.put(ee_26, "ee_26");
		smiles.put(ee_27, "ee_27");
		smiles.put(ee_28, "ee_28");
		smiles.put(ee_29, "ee_29");
		smiles.put(ee_30, "ee_30");
		smiles.put(ee_31, "ee_31");
		smiles.put(ee_32, "ee_32");
		smiles.put(ee_33, "ee_33");
		smiles.put(ee_34, "ee_34");
		smiles.put(ee_35, "ee_35");
	}

	/**
	 * text with every token covered by an ImageSpan of its drawable.
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		// The spans go on this new Spannable, not on text, which stays unchanged.
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		// Searching a plain String with indexOf gives offsets that match spannable's, since both
		// hold the same characters.
		String str = text.toString();
		for (Map.Entry<String, String> entry : smiles.entrySet()) {
			// The lookup is by name on every call, once for each of the 35 tokens, and
			// getIdentifier gives 0 when no drawable has that name.
			int resId = context.getResources().getIdentifier(entry.getValue(), "drawable",
					context.getPackageName());
			if (resId == 0) {
				continue;
			}
			String token = entry.getKey();
			// Each search starts where the last match ended, so matches never overlap: in
			// "[^_^][^_^]" the token is found at 0 and then at 5.
			int start = str.indexOf(token);
			while (start != -1) {
				int end = start + token.length();
				// A match is skipped when its range already holds an ImageSpan, whether from an
				// earlier token in this loop or from the text passed in.
				if (spannable.getSpans(start, end, ImageSpan.class).length == 0) {
					// EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the token outside
					// the image span.
					spannable.setSpan(new ImageSpan(context, resId), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				start = str.indexOf(token, end);
			}
		}
		return spannable;
	}

	public static boolean containsKey(String key) {
		// The match is exact, so a token with a trailing space or a partial token is not a key.
		return smiles.containsKey(key);
	}
}
