/*
 * Sorts phone-book entries by the same rules as PinyinComparator, passing their firstLetter and
 * pinyin to its shared static compare.
 */
package com.lab.web.common;

import com.lab.web.data.PhoneBookData;

import java.util.Comparator;

/**
 * 手机通讯录按首字母、拼音排序，"*"（非字母）排在最后
 */
public class PinyinComparator2 implements Comparator<PhoneBookData> {

	@Override
	public int compare(PhoneBookData o1, PhoneBookData o2) {
		return PinyinComparator.compare(o1.firstLetter, o1.pinyin, o2.firstLetter, o2.pinyin);
	}
}
