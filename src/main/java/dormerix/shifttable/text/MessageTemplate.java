/*
 * Fills {key} placeholders in a text: put stores the pairs in insertion order, format replaces
 * every occurrence of each key, and into sets the result on a TextView.
 */
package dormerix.shifttable.text;

import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message of a string resource with {key} placeholders, e.g. "Copied {days}".
 */
public class MessageTemplate {
	private final String pattern;
	private final Map<String, CharSequence> values = new LinkedHashMap<String, CharSequence>();

	private MessageTemplate(CharSequence pattern) {
		this.pattern = pattern.toString();
	}

	public static MessageTemplate from(CharSequence pattern) {
		return new MessageTemplate(pattern);
	}

	public MessageTemplate put(String key, CharSequence value) {
		values.put(key, value);
		return this;
	}

	public CharSequence format() {
		String result = pattern;
		for (Map.Entry<String, CharSequence> entry : values.entrySet()) {
			// Each key is replaced in put order, so "Copied {days}" with days "3" gives "Copied
			// 3". Unknown placeholders stay as they are, and the result is a plain String without
			// spans.
			result = result.replace("{" + entry.getKey() + "}", entry.getValue());
		}
		return result;
	}

	public void into(TextView textView) {
		textView.setText(format());
	}
}
