/*
 * Looks up a text by id. The first time a language is asked for, /lang/<language>.txt is read as
 * UTF-8 into a table, and it is read again only when the language changes. A line is split at its
 * first '='; a line without one, or starting with one, is skipped. An unknown id gives "".
 */
import java.io.InputStreamReader;
import java.util.Hashtable;

// The game's texts: /lang/<language>.txt holds one "id=text" a line.
public final class Lang {
	private static Hashtable texts = null;
	private static int textsLanguage = -1;

	static String get(final int id, final int language) {
		if (Lang.textsLanguage != language) {
			Lang.texts = new Hashtable();
			Lang.textsLanguage = language;
			try {
				final InputStreamReader reader = new InputStreamReader(
						Lang.class.getResourceAsStream(new StringBuffer("/lang/").append(language).append(".txt").toString()), "UTF-8");
				final StringBuffer line = new StringBuffer();
				int c;
				do {
					c = reader.read();
					if (c == '\n' || c == -1) {
						final String entry = line.toString();
						final int split = entry.indexOf('=');
						if (split > 0) {
							// A non-numeric id throws here, which ends the load and keeps only the
							// lines before it.
							Lang.texts.put(Integer.valueOf(entry.substring(0, split)), entry.substring(split + 1));
						}
						line.setLength(0);
					}
					else if (c != '\r') {
						line.append((char)c);
					}
				} while (c != -1);
				reader.close();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		final String text = (String)Lang.texts.get(Integer.valueOf(id));
		return text == null ? "" : text;
	}
}
