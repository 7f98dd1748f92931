package com.alravik.ncorebrowser;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The HTTPS client that HttpRequest sends through. The site's session cookie is kept by the
 * JDK's cookie handling, so it also survives the redirect that follows the login.
 */
class nCoreHttpClient {
	private static final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	public nCoreHttpClient()
	{
		CookieHandler.setDefault(cookies);
	}

	public HttpsURLConnection open(String url) throws IOException
	{
		return (HttpsURLConnection) new URL(url).openConnection();
	}

	public void clearCookies()
	{
		cookies.getCookieStore().removeAll();
	}
}
