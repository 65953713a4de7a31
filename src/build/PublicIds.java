// Build step: writes res/values/public.xml so that aapt gives every resource in res/ the number that
// R.java (kept by hand) gives it, and declares each R.id name for the layouts' @+id entries.
// Usage: java PublicIds.java <R.java> <res dir>
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * R.java fields are collected per class first; then every file under res/ is scanned for the names
 * it defines, and only after both passes is public.xml written.
 */
public class PublicIds {
	public static void main(String[] args) throws IOException {
		// Maps each R.java class name, such as "layout", to its field names and literal values;
		// TreeMap keeps both levels sorted, so the output order never changes between runs.
		Map<String, Map<String, String>> r = new TreeMap<>();
		String type = null;
		// A class header starts a new inner map, and each later int field goes into the map of the
		// most recent header, so fields must come after their class line.
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
			Matcher f = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);").matcher(line);
			if (c.find()) {
				type = c.group(1);
				r.put(type, new TreeMap<>());
			} else if (f.find()) {
				r.get(type).put(f.group(1), f.group(2));
			}
		}
		Path res = Paths.get(args[1]);
		Set<String> defined = new HashSet<>();
		List<Path> files;
		try (Stream<Path> s = Files.walk(res)) {
			files = s.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		Pattern value = Pattern.compile("<(\\w+)(?:\\s+type=\"(\\w+)\")?\\s+name=\"(\\w+)\"");
		for (Path p : files) {
			// The type is the directory name up to its first "-", so "drawable-hdpi" counts as
			// "drawable"; the name loses everything from its first dot, so "icon.9.png" gives
			// "icon".
			String dir = p.getParent().getFileName().toString().split("-")[0];
			String name = p.getFileName().toString().replaceFirst("\\..*$", "");
			if (!dir.equals("values")) {
				defined.add(dir + "/" + name);
				continue;
			}
			Matcher m = value.matcher(new String(Files.readAllBytes(p), "UTF-8"));
			while (m.find()) {
				// An explicit type attribute wins, so <item type="id" name="x"> gives "id/x";
				// otherwise the tag is the type, with string-array renamed to array.
				String t = m.group(2) != null ? m.group(2) : m.group(1).replace("string-array", "array");
				defined.add(t + "/" + m.group(3));
			}
		}
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (Map.Entry<String, Map<String, String>> t : r.entrySet()) {
			for (Map.Entry<String, String> e : t.getValue().entrySet()) {
				boolean id = t.getKey().equals("id");
				// Non-id fields with no matching resource get no line; id fields are always
				// written, with an <item type="id"> declaration first when no values file defines
				// that id.
				if (!id && !defined.contains(t.getKey() + "/" + e.getKey())) continue;
				if (id && !defined.contains("id/" + e.getKey()))
					out.append("  <item type=\"id\" name=\"").append(e.getKey()).append("\"/>\n");
				out.append("  <public type=\"").append(t.getKey()).append("\" name=\"").append(e.getKey())
						.append("\" id=\"").append(String.format("0x%08x", Long.decode(e.getValue()))).append("\"/>\n");
			}
		}
		Files.write(res.resolve("values/public.xml"), out.append("</resources>\n").toString().getBytes("UTF-8"));
	}
}
