/*
 * Derives display names from resource paths and finds survey entries whose paths carry a given
 * name. A path is read as an optional prefix before its first underscore followed by "/"-separated
 * parts, each stripped of everything up to its own first underscore. listResourceNames collects
 * those parts, optionally filtered by prefix, while findMatchingEntries re-attaches the prefix and
 * compares the result to a requested name ignoring case; prefixName builds that same "prefix_name"
 * form.
 */
package app.dialog;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;

import app.data.SurveyLoader;

import survey.model.SurveyEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ResourceNames {
	/**
	 * A null prefix returns name unchanged; a null name with a prefix yields "prefix_".
	 */
	public static String prefixName(final String name, final String prefix) {
		if (prefix == null) {
			return name;
		}
		if (name == null) {
			return prefix+"_";
		} else {
			return prefix+"_"+name;
		}
	}
	
	private static List<String> listResourceNames(final Context context,
			final boolean matchNullPrefix,
			final String mustHavePrefix) {
		/* With matchNullPrefix, only names whose prefix equals mustHavePrefix are kept, without the prefix;
		   a null mustHavePrefix keeps names without a prefix */
		List<String> paths = SurveyLoader.getResourcePaths(context);

		List<String> returnList = new ArrayList<String>();
		for(String curName : paths) {
			// A null path is kept once as a null entry, which NullLastComparator then sorts to the
			// end.
			if (curName == null) {
				if (!returnList.contains(null)) {
					returnList.add(null);
				}
				continue;
			}
			
			
			
			String curPrefix = null;
			int indexOfUnderscore = curName.indexOf('_');
			// Worked case: "en_intro/a_b" gives prefix "en" and the rest "intro/a_b", whose parts
			// become "intro" and "b". A leading underscore, as in "_x", is stripped but leaves the
			// prefix null.
			if (indexOfUnderscore >= 0) {
				if (indexOfUnderscore > 0) {
					curPrefix = curName.substring(0, indexOfUnderscore);
				}
				curName = curName.substring(indexOfUnderscore + 1, curName.length());
			}
			
			String parts[] = curName.split(Pattern.quote("/"));
			for (String part : parts) {
				indexOfUnderscore = part.indexOf('_');
				if (indexOfUnderscore >= 0) {
					part = part.substring(indexOfUnderscore + 1, part.length());
				}

				// Unfiltered mode re-attaches the prefix, so "en_intro" is listed as "en_intro",
				// while the filtered branches list it as "intro".
				if (matchNullPrefix) {
					if (mustHavePrefix == null) {
						if ((curPrefix == null) && (!returnList.contains(part))) {
							returnList.add(part);
						}
					} else {
						if ((curPrefix != null) && (curPrefix.toUpperCase().compareTo(mustHavePrefix.toUpperCase()) == 0)) {
							if (!returnList.contains(part)) {
								returnList.add(part);
							}
						}
					}
					
				} else {
					if (curPrefix != null) {
						part = curPrefix+"_"+part;
					}
					if (!returnList.contains(part)) {
						returnList.add(part);
					}
				}
			}
		}
		// Duplicates are skipped on insert, so the sorted result holds each name once.
		Collections.sort(returnList, new NullLastComparator());
		return returnList;
	}

	/**
	 * A null name selects only entries with a null path. An entry is added once per matching part,
	 * so "en_a/b" matches "en_b" and "en_b/b" would be added twice.
	 */
	public static List<SurveyEntry> findMatchingEntries(final Context context,
			final String name) throws SurveyException {
		List<SurveyEntry> entries = SurveyLoader.listEntries(context);
		List<SurveyEntry> returnList = new ArrayList<SurveyEntry>();
		for(SurveyEntry entry : entries) {
			String curPath = entry.getPath();
			if (name == null) {
				if (curPath == null) {
					returnList.add(entry);
				}
				continue;
			}	

			if (curPath == null) {
				continue;
			}

			String curPrefix = null;
			int indexOfUnderscore = curPath.indexOf('_');
			if (indexOfUnderscore >= 0) {
				if (indexOfUnderscore > 0) {
					curPrefix = curPath.substring(0, indexOfUnderscore);
				}
				curPath = curPath.substring(indexOfUnderscore + 1, curPath.length());
			}

			String parts[] = curPath.split(Pattern.quote("/"));
			for (String part : parts) {
				indexOfUnderscore = part.indexOf('_');
				if (indexOfUnderscore >= 0) {
					part = part.substring(indexOfUnderscore + 1, part.length());
				}

				if (curPrefix != null) {
					part = curPrefix+"_"+part;
				}

				if (name.toUpperCase().compareTo(part.toUpperCase()) == 0) {
					returnList.add(entry);
				}
			}
		}

		return returnList;
	}
	
	public static List<String> listAllNames(final Context context) {
		return listResourceNames(context, false, null);
	}

	public static List<String> listNamesForPrefix(final Context context,
			final String prefix) {
		return listResourceNames(context, true, prefix);
	}
	
	/**
	 * Sorts nulls after every non-null string and orders the rest by case-sensitive natural String
	 * order.
	 */
	public static class NullLastComparator implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			if ((lhs == null) || (rhs == null)) {
				return (lhs == null) ? 1 : -1;
			}	else {
				return lhs.compareTo(rhs);		
			}
		}	
	}

}
