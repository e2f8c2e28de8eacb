// Stand-in for xUtils 2 (com.lidroid.xutils): the body fields of a request, text and files.
package com.lidroid.xutils.http;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	/** Text fields, in the order added; a name may repeat. */
	private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
	/** File parts by field name, in the order added. */
	private final List<String> fileNames = new ArrayList<String>();
	private final List<File> files = new ArrayList<File>();

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new BasicNameValuePair(name, value));
	}

	/** A file makes the request multipart/form-data. */
	public void addBodyParameter(String name, File file) {
		fileNames.add(name);
		files.add(file);
	}

	public void addBodyParameter(List<NameValuePair> nameValuePairs) {
		bodyParams.addAll(nameValuePairs);
	}

	public List<NameValuePair> getBodyParams() {
		return bodyParams;
	}

	public List<String> getFileNames() {
		return fileNames;
	}

	public List<File> getFiles() {
		return files;
	}

	public boolean isMultipart() {
		return !files.isEmpty();
	}
}
