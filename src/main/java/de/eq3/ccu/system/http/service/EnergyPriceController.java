package de.eq3.ccu.system.http.service;

import static de.eq3.ccu.server.internal.WebContext.esc;

import de.eq3.ccu.server.internal.WebContext;
import de.eq3.ccu.session.WebSession;

import org.vertx.java.core.json.JsonObject;

/**
 * The energy price per kWh, kept in web/energyprice.json as {"pricePerKWh": number} (null until
 * one is saved). The body of a save is form-encoded: price (a decimal point or comma).
 */
public class EnergyPriceController {

	private static final String FILE = "energyprice.json";

	/** The price as JSON; no session needed. */
	public String readPricePerKWh() {
		// Until a price is saved there is no file, and the answer carries a null price.
		return WebContext.file(FILE).exists() ? WebContext.readJson(FILE).encode() : "{\"pricePerKWh\":null}";
	}

	/** Body: price. */
	public String savePricePerKWh(String sid, String body) {
		if (!WebSession.isValid(sid)) {
			return WebContext.SESSION_INVALID;
		}
		// A decimal comma is accepted, e.g. "0,25" becomes 0.25.
		String price = WebContext.params(body).getOrDefault("price", "").replace(',', '.');
		double value;
		try {
			value = Double.parseDouble(price);
		} catch (NumberFormatException e) {
			// An unparsable price becomes -1 so that the check below refuses it.
			value = -1;
		}
		// The negated comparison also refuses NaN, for which value >= 0 is false.
		if (!(value >= 0) || Double.isInfinite(value)) {
			return "<p>Invalid price per kWh: " + esc(price) + "</p>";
		}
		WebContext.writeJson(FILE, new JsonObject().putNumber("pricePerKWh", value));
		return "<p>Price per kWh saved: " + value + "</p>";
	}
}
