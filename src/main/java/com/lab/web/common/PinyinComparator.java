/*
 * Orders contacts by first letter, then by pinyin, placing entries whose letter is "*" or null
 * after all lettered ones; PinyinComparator2 reuses the static compare.
 */
package com.lab.web.common;

import com.lab.web.data.PersonalData;

import java.util.Comparator;

/**
 * 联系人按首字母、拼音排序，"*"（非字母）排在最后
 */
public class PinyinComparator implements Comparator<PersonalData> {

	@Override
	public int compare(PersonalData o1, PersonalData o2) {
		return compare(o1.FirstLetter, o1.pinyin, o2.FirstLetter, o2.pinyin);
	}

	static int compare(String letter1, String pinyin1, String letter2, String pinyin2) {
		boolean other1 = letter1 == null || letter1.equals("*");
		boolean other2 = letter2 == null || letter2.equals("*");
		// Exactly one side has no letter, and that side sorts last.
		if (other1 != other2) {
			return other1 ? 1 : -1;
		}
		if (!other1) {
			int result = letter1.compareTo(letter2);
			if (result != 0) {
				return result;
			}
		}
		// Among equal letters, or between two non-letter entries, a null pinyin sorts after a
		// non-null one and two nulls count as equal.
		if (pinyin1 == null || pinyin2 == null) {
			return pinyin1 == null ? (pinyin2 == null ? 0 : 1) : -1;
		}
		return pinyin1.compareTo(pinyin2);
	}
}
