package com.torbedor.iReader.tools;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Fills templates whose placeholders stand between "$$" marks, as in $$name$$. */
public class TemplateRenderer {

	private static final String MARK = "$$";

	/** The placeholder names in the template, between pairs of the mark. */
	public static Set<String> getParamNames(String template, String mark) {
		Set<String> names = new LinkedHashSet<String>();
		if (template == null) {
			return names;
		}
		int start = template.indexOf(mark);
		while (start >= 0) {
			int end = template.indexOf(mark, start + mark.length());
			if (end < 0) {
				break;
			}
			names.add(template.substring(start + mark.length(), end));
			start = template.indexOf(mark, end + mark.length());
		}
		return names;
	}

	/** Each placeholder replaced by its value in params, or by "" when it has none. */
	public static String render(String template, Map<String, String> params) {
		return render(template, params, getParamNames(template, MARK));
	}

	public static String render(String template, Map<String, String> params, Set<String> names) {
		if (template == null) {
			return null;
		}
		String result = template;
		for (String name : names) {
			String value = params == null ? null : params.get(name);
			result = result.replace(MARK + name + MARK, value == null ? "" : value);
		}
		return result;
	}
}
