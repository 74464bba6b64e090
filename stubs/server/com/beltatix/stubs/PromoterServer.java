// Small working replacement for the promoter server at apps-host.example, which can't be had here.
// It answers the promoter's v2 request (/apps/promoter/api.php) and v1 request
// (/apps/promoter/v1/api.php) from stubs/catalogue.json and the request's app parameter (a plain
// 404 for an app not in the catalogue), and serves stubs/icon.png and stubs/interstitial.jpg for the
// catalogue's packages (404 for others).
// It listens on 127.0.0.1:80; stubs/hosts points apps-host.example at this machine.
package com.beltatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoterServer
{
	private static HttpServer server;

	/**
	 * Starts the server unless this JVM already runs it.
	 */
	public static synchronized void start() throws IOException
	{
		if (server != null)
		{
			return;
		}
		try
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		}
		catch (BindException e)
		{
			return; // started by another Robolectric sandbox's copy of this class
		}
		server.createContext("/apps/promoter/api.php", exchange -> answerJson(exchange, false));
		server.createContext("/apps/promoter/v1/api.php", exchange -> answerJson(exchange, true));
		server.createContext("/apps/promoter/icons_v2/", exchange -> answerImage(exchange, "icon.png", ".png"));
		server.createContext("/apps-host.example/apps/promoter/interstitial/",
				exchange -> answerImage(exchange, "interstitial.jpg", ".jpg"));
		server.start();
	}

	private static JSONObject catalogue() throws IOException, JSONException
	{
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), StandardCharsets.UTF_8));
	}

	private static void answerJson(HttpExchange exchange, boolean v1) throws IOException
	{
		String app = "";
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : query == null ? new String[0] : query.split("&"))
		{
			if (param.startsWith("app="))
			{
				app = URLDecoder.decode(param.substring(4), "UTF-8");
			}
		}
		try
		{
			JSONObject catalogue = catalogue();
			JSONArray apps = catalogue.getJSONArray("apps");
			JSONArray others = new JSONArray();
			int version = 0;
			for (int i = 0; i < apps.length(); i++)
			{
				JSONObject entry = apps.getJSONObject(i);
				if (entry.getString("package").equals(app))
				{
					version = entry.getInt("version");
				}
				else
				{
					others.put(entry.getString("package"));
				}
			}
			if (version == 0)
			{
				send(exchange, 404, ("unknown app " + app).getBytes(StandardCharsets.UTF_8));
				return;
			}
			JSONObject answer = new JSONObject();
			if (v1)
			{
				answer.put("app_data", new JSONObject().put("package", app).put("current_version_number", version));
				answer.put("dialog_ad", catalogue.getJSONObject("dialog_ad"));
				answer.put("icon_apps", others);
			}
			else
			{
				answer.put("current_version_number", version);
				answer.put("icon_ad", others);
				answer.put("interstitial_ad", others);
				answer.put("more_apps_ad", others);
			}
			send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (JSONException e)
		{
			send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void answerImage(HttpExchange exchange, String file, String suffix) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		try
		{
			JSONArray apps = catalogue().getJSONArray("apps");
			for (int i = 0; i < apps.length(); i++)
			{
				if (name.equals(apps.getJSONObject(i).getString("package") + suffix))
				{
					send(exchange, 200, Files.readAllBytes(Paths.get("stubs", file)));
					return;
				}
			}
			send(exchange, 404, new byte[0]);
		}
		catch (JSONException e)
		{
			send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
