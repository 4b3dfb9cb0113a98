/*
 * Tests HttpUtils and JsonResult against the local campus server. It checks that a POST returns
 * the parsed JSON reply, a 404 status, and a -10 status with success=false once the server is
 * stopped. It checks convert's coordinate offset, including that the result depends on the server.
 * It also pins down JsonResult path lookups and typed conversions on null, missing, mismatched and
 * unparsable values.
 */
package com.dorsaria.lzdxmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import campus.CampusServer;

import com.dorsaria.lzdxmap.util.HttpUtils;
import com.dorsaria.lzdxmap.util.JsonResult;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class HttpUtilsTest {

	@Before
	public void startServer() throws Exception {
		// Each test starts the server with app version 1 / 1.0; some tests stop it part-way.
		CampusServer.start(1, "1.0");
	}

	@Test
	public void postReadsTheJsonReply() {
		Map<String, Object> params = new HashMap<String, Object>();
		// These form parameters filter by name and start at row 20, and the server answers with
		// the matching page.
		params.put("start", 20);
		params.put("mapOrgan.organName", "学院");
		JsonResult result = HttpUtils.post("http://map.campus.example/mapweb/map/mapOrgan!listForPhone.do", params);
		assertEquals(200, result.getStatusCode());
		assertTrue(result.get("success").booleanValue());
		// totalCount counts all 22 matches, not only the rows of this page.
		assertEquals(22, result.get("totalCount").intValue());
		assertEquals("草地农业科技学院", result.get("results", "0", "organName").stringValue());
		// listValue yields the rows as maps, so the field is read with plain Map.get.
		assertEquals("榆中校区综合楼", result.get("results").listValue().get(1).get("organaddress"));

		assertEquals(404, HttpUtils.post("http://map.campus.example/mapweb/none.do", params).getStatusCode());
		CampusServer.stop();
		JsonResult failed = HttpUtils.post("http://map.campus.example/mapweb/map/mapOrgan!listForPhone.do", params);
		// With no server the request gets status -10 instead of throwing.
		assertEquals(-10, failed.getStatusCode());
		// booleanValue(true) returns false, so the failure reply carries success=false rather than
		// leaving the field out.
		assertFalse(failed.get("success").booleanValue(true));
	}

	@Test
	public void convertAppliesTheOffset() {
		Location lanzhou = new Location("gps");
		lanzhou.setLatitude(36.05);
		lanzhou.setLongitude(103.85);
		// convert changes the Location it is given, and also returns it.
		HttpUtils.convert(lanzhou);
		assertEquals(36.04964217543882, lanzhou.getLatitude(), 1e-9);
		assertEquals(103.85237090193262, lanzhou.getLongitude(), 1e-9);

		Location paris = new Location("gps");
		paris.setLatitude(48.85);
		paris.setLongitude(2.35);
		// A point near Paris keeps its longitude exactly.
		assertEquals(2.35, HttpUtils.convert(paris).getLongitude(), 0);
		CampusServer.stop();
		lanzhou.setLatitude(36.05);
		// Only the latitude is reset to 36.05. With the server stopped, convert returns it
		// unchanged.
		assertEquals(36.05, HttpUtils.convert(lanzhou).getLatitude(), 0);
	}

	@Test
	public void jsonPathsAndTypedValues() {
		// JSON covering nested arrays, null, a non-numeric string, an upper-case "TRUE", a double
		// and a capitalised key.
		JsonResult result = new JsonResult(200, null, "{\"a\":{\"b\":[{\"c\":1},[2]]},\"n\":null,\"s\":\"12a\",\"t\":\"TRUE\",\"d\":3.5,\"Name\":\"x\",\"l\":[\"p\",\"q\"]}");
		assertEquals("1", result.get("a", "b", "0", "c").stringValue());
		assertEquals(2, result.get("a", "b").arrayValue().length);
		String[] texts = result.get("l").arrayValue(String.class);
		assertEquals("q", texts[1]);
		// A missing path gives a value whose toString is null instead of throwing. This holds for
		// a missing first key, a path through a non-object, and an index past the end of an array.
		assertNull(result.get("b", "a").toString());
		assertNull(new JsonResult(200, null, "{\"b\":1}").get("a", "b").toString());
		assertNull(result.get("a", "b", "5").toString());
		// JSON null reads as an empty string. It reads as the given default in intValue(5), and
		// intValue without a default throws NullPointerException.
		assertEquals("", result.get("n").stringValue());
		assertEquals(5, result.get("n").intValue(5));
		assertThrows(NullPointerException.class, () -> result.get("n").intValue());
		// "12a" is not a number, so the default 7 is returned.
		assertEquals(7, result.get("s").intValue(7));
		// The double 3.5 is not converted to int; intValue throws ClassCastException instead.
		assertThrows(ClassCastException.class, () -> result.get("d").intValue());
		assertEquals(3.5, result.get("d").doubleValue(), 0);
		assertTrue(result.get("t").booleanValue(false));
		// A string read as an array gives an empty array, while mapValue on a string throws.
		assertEquals(0, result.get("s").arrayValue().length);
		assertThrows(ClassCastException.class, () -> result.get("s").mapValue());
		// The key "Name" is read back as "name" from mapValue.
		assertEquals("x", result.mapValue().get("name"));
		assertEquals(1, ((Map<?, ?>) ((java.util.List<?>) ((Map<?, ?>) result.mapValue().get("a")).get("b")).get(0)).get("c"));

		JsonResult broken = new JsonResult(201, "Created", "not json");
		// Status 201 is not treated as HTTP success.
		assertFalse(broken.isHttpSuccess());
		assertNull(broken.get("a").toString());
		// An unparsable body behaves as an empty object.
		assertTrue(broken.mapValue().isEmpty());
	}
}
