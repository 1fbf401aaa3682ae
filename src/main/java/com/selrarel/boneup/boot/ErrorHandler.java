/*
 * Reports a fatal startup error: handle deletes the checkdate file in the user directory, prints
 * the stack trace and shows an error dialog on the JavaFX application thread. If the user picks
 * the extra report button, the report text is taken from console.txt or, failing that, built from
 * system properties, environment and the stack trace. It is then POSTed as UTF-8 plain text to the
 * site API. A failed send is only printed and never shown to the user.
 */
package com.selrarel.boneup.boot;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

final class ErrorHandler {
	static void handle(Throwable error) {
		File file = new File(Boot.USER_DIR, "checkdate");
		if (file.isFile()) {
			file.delete();
		}
		error.printStackTrace();
		if (Platform.isFxApplicationThread()) {
			showError(error);
		} else {
			// Alert may only be created and shown on the FX thread, so other threads queue the
			// dialog and return at once.
			Platform.runLater(() -> showError(error));
		}
	}

	private static void showError(Throwable error) {
		final String sendReportText = "Отправить отчёт об ошибке";
		Alert alert = new Alert(Alert.AlertType.ERROR, "Ошибка при старте программы: " + error.getLocalizedMessage());
		alert.setTitle("Ошибка");
		alert.setHeaderText("Произошла ошибка, обратитесь в службу поддержки.");
		// This added button's text is what the result handler below matches to decide whether to
		// send.
		alert.getButtonTypes().add(new ButtonType(sendReportText, ButtonBar.ButtonData.LEFT));
		alert.showAndWait().ifPresent(bt -> {
			// Closing the dialog or pressing the standard button yields a different button, so
			// only the report button triggers a send.
			if (sendReportText.equals(bt.getText())) {
				try {
					doSendReport(error);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static void doSendReport(Throwable error) throws Exception {
		final String data = buildReportData(error);
		StringBuilder url = new StringBuilder(Boot.SITE_URL);
		url.append("/app/api.php?op=er&b=").append(Brand.APP_ID);
		HttpURLConnection cnn = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			cnn.setConnectTimeout(10000);
			cnn.setReadTimeout(30000);
			cnn.setRequestProperty("User-Agent", "BoneUp/" + Boot.VERSION);
			cnn.setRequestMethod("POST");
			cnn.setRequestProperty("Content-Type", "text/plain");
			cnn.setDoOutput(true);
			try (final OutputStreamWriter out = new OutputStreamWriter(cnn.getOutputStream(), "utf-8")) {
				out.write(data);
			}
			int code = cnn.getResponseCode();
			// Any status outside 2xx becomes an IOException, which showError catches and prints.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP error " + code + " (" + cnn.getResponseMessage() + ')');
			}
		} finally {
			cnn.disconnect();
		}
	}

	private static String buildReportData(Throwable error) throws IOException {
		File dataFile = new File(Boot.USER_DIR, "console.txt");
		if (dataFile.isFile()) {
			// An existing console.txt replaces the generated report entirely, so the error's own
			// stack trace is sent only if that file contains it.
			return Files.readAllLines(dataFile.toPath()).stream().collect(Collectors.joining("\n"));
		}
		StringWriter result = new StringWriter();
		PrintWriter writer = new PrintWriter(result);
		writer.println(new Date());
		writer.println();
		writer.println("System properties:");
		System.getProperties().list(writer);
		writer.println();
		writer.println("System environment:");
		for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
			writer.println(entry.getKey() + " = " + entry.getValue());
		}
		writer.println();
		writer.println("Error:");
		error.printStackTrace(writer);
		writer.flush();
		return result.toString();
	}

	private ErrorHandler() {
	}
}
