/*
 * Checks PlaylistRequest against two playlists served only for this test: a PLS whose entries are
 * a relative path and an absolute URL, and an M3U with no entries. The callback gathers the
 * answers in order until a result arrives, which shows that a request ends with a result even
 * after an error.
 */
package com.elrerex.charlieputhsongs;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRequestTest extends ServedTest {
	@Before
	public void serveLists() {
		// "tone-b.ogg" is relative, so it must resolve against the request URL to Host.CONTENT +
		// "tone-b.ogg".
		serve("/list.pls", "[playlist]\nNumberOfEntries=2\nFile1=tone-b.ogg\nTitle1=B\nFile2=http://127.0.0.1:8765/tone-a.ogg\n");
		serve("/empty.m3u", "#EXTM3U\n# nothing here\n");
	}

	private void serve(String path, String body) {
		server.createContext(path, exchange -> {
			// body.length() counts chars, which equals the byte count for these ASCII bodies.
			exchange.sendResponseHeaders(200, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
	}

	/** The answers of a request, in order: "error CODE" and "result STREAMS". */
	private List<String> request(String path, boolean cancel) throws Exception {
		List<String> answers = new ArrayList<>();
		PlaylistRequest request = new PlaylistRequest(host.app, Host.CONTENT + path, new PlaylistRequest.PlaylistCallback() {
			@Override
			public void onResult(PlaylistResult result) {
				answers.add("result " + result.streams);
			}

			@Override
			public void onError(String message, int errorCode) {
				answers.add("error " + errorCode);
			}
		});
		request.start();
		if (cancel) {
			request.cancel();
		}
		// Returns once the last answer is a result, so any error answers before it are kept as
		// well.
		host.waitFor(() -> answers.size() > 0 && answers.get(answers.size() - 1).startsWith("result"));
		return answers;
	}

	@Test
	public void parsesPlsAndReportsEmptyAndCancelledRequests() throws Exception {
		assertEquals(List.of("result [" + Host.CONTENT + "tone-b.ogg, " + Host.CONTENT + "tone-a.ogg]"), request("list.pls", false));
		// An empty list gives error code -3 and then an empty result; cancelling gives -2 and then
		// an empty result.
		assertEquals(List.of("error -3", "result []"), request("empty.m3u", false));
		assertEquals(List.of("error -2", "result []"), request("list.pls", true));
	}
}
