package com.selvivia.oa.logic.todo.logic;

import com.android.volley.Request;
import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.asyncquery.TaskExecutor;
import com.selvivia.oa.framework.log.Logger;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.logic.parser.SimpleJsonParser;
import com.selvivia.oa.framework.volley.InfoResultMultiPartRequest;
import com.selvivia.oa.framework.volley.InfoResultRequest;
import com.selvivia.oa.logic.todo.parser.FileUploadParser;
import com.selvivia.oa.logic.todo.parser.RouterPersonParser;
import com.selvivia.oa.logic.todo.parser.ToDoInfoParser;
import com.selvivia.oa.logic.todo.parser.TodoDetailParser;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.Constants;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ToDoLogic extends BaseLogic {

	/**
	 * The type selects the list: 0 uses the GET_TODO_LIST URL, 1 the ALREADY_DEALT one and 2 the
	 * COMPLETE one, and any other value sends nothing; when APKUtil reports a non-Chinese
	 * language, the _EN variant of each URL is used instead.
	 */
	public void getToDoList(int type) {
		if(APKUtil.isChineseLanguage()){
			if (type == 0) {
				// Every list request asks for one page, start=0 and count=100, so a list longer
				// than 100 items is cut there.
				InfoResultRequest request = new InfoResultRequest(R.id.getToDoList,
						Constants.GET_TODO_LIST_URL() + "?start=0&count=100", new ToDoInfoParser(),
						this);
				sendRequest(request, R.id.getToDoList);
			} else if (type == 1) {
				InfoResultRequest request = new InfoResultRequest(R.id.getToDoListDealt,
						Constants.GET_TODO_LIST_ALREADY_DEALT_URL() + "?start=0&count=100", new ToDoInfoParser(),
						this);
				sendRequest(request, R.id.getToDoListDealt);
			} else if (type == 2) {
				InfoResultRequest request = new InfoResultRequest(R.id.getToDoListFinish,
						Constants.GET_TODO_LIST_COMPLETE_URL() + "?start=0&count=100", new ToDoInfoParser(),
						this);
				sendRequest(request, R.id.getToDoListFinish);
			}
		}else{
			if (type == 0) {
				InfoResultRequest request = new InfoResultRequest(R.id.getToDoList,
						Constants.GET_TODO_LIST_URL_EN() + "?start=0&count=100", new ToDoInfoParser(),
						this);
				sendRequest(request, R.id.getToDoList);
			} else if (type == 1) {
				InfoResultRequest request = new InfoResultRequest(R.id.getToDoListDealt,
						Constants.GET_TODO_LIST_ALREADY_DEALT_URL_EN() + "?start=0&count=100", new ToDoInfoParser(),
						this);
				sendRequest(request, R.id.getToDoListDealt);
			} else if (type == 2) {
				InfoResultRequest request = new InfoResultRequest(R.id.getToDoListFinish,
						Constants.GET_TODO_LIST_COMPLETE_URL_EN() + "?start=0&count=100", new ToDoInfoParser(),
						this);
				sendRequest(request, R.id.getToDoListFinish);
			}
		}
	}

	/**
	 * docUrl is used as given, so it must be a full URL; unlike save and analyseRouterPerson, no
	 * server address is prepended.
	 */
	public void openDoucument(String docUrl) {
		InfoResultRequest request = new InfoResultRequest(R.id.openDoucment, docUrl,
				new TodoDetailParser(), this);
		sendRequest(request, R.id.openDoucment);
	}

	/**
	 * The encoded opinion is appended straight to url, so url must already end with its query
	 * parameter prefix; for example "ok now" encodes to "ok+now", and the replace turns it into
	 * "ok%20now".
	 */
	public void writeOpinion(String url, String opinion, String controlValue, Object subscriber)
			throws UnsupportedEncodingException {
		InfoResultRequest request = new InfoResultRequest(R.id.writeOpinion,
				url + URLEncoder.encode(opinion, "utf-8").replace("+", "%20"),
				Request.Method.POST, controlValue, new SimpleJsonParser(), this);
		// The task parses the reply with its own SimpleJsonParser instance, separate from the one
		// given to the request.
		TaskExecutor.getInstance().execute(new TodoTask(R.id.writeOpinion, subscriber, request,
				new SimpleJsonParser()));
	}

	/**
	 * url is relative and is joined to the server address with a single "/", while requestId comes
	 * from the caller, so one method can serve several lookups whose results are told apart by
	 * that id.
	 */
	public void analyseRouterPerson(String url, String keyValue, int requestId, Object subscriber)
			throws UnsupportedEncodingException {
		InfoResultRequest request = new InfoResultRequest(requestId,
				AppDroid.getInstance().getServerAddr() + "/" + url, Request.Method.POST, keyValue,
				new RouterPersonParser(), this);
		TaskExecutor.getInstance().execute(new TodoTask(requestId, subscriber, request,
				new RouterPersonParser()));
	}

	/**
	 * Follows the same path as analyseRouterPerson, but with the fixed id R.id.save and a JSON
	 * reply parser.
	 */
	public void save(String url, String controlValue, Object subscriber)
			throws UnsupportedEncodingException {
		InfoResultRequest request = new InfoResultRequest(R.id.save,
				AppDroid.getInstance().getServerAddr() + "/" + url, Request.Method.POST,
				controlValue, new SimpleJsonParser(), this);
		TaskExecutor.getInstance().execute(new TodoTask(R.id.save, subscriber, request,
				new SimpleJsonParser()));
	}

	public void uploadFile(Map<String, List<File>> fileMap, Object subscriber) {
		// Cancels whatever is registered under R.id.uploadFile before a new upload request is
		// built.
		cancelAll(R.id.uploadFile);
		Set<String> keySet = fileMap.keySet();
		String fileUploadUrl = AppDroid.getInstance().getFileUploadAddr();
		// The parser receives the map's key set, so every key, including one with an empty file
		// list, is known to it.
		InfoResultMultiPartRequest request = new InfoResultMultiPartRequest(R.id.uploadFile,
				fileUploadUrl, Request.Method.POST, new FileUploadParser(keySet), this);
		Iterator<String> iterator = keySet.iterator();
		long pictureSize = 0;
		int pictureSum = 0;
		while (iterator.hasNext()) {
			String key = iterator.next();
			// A key mapped to a null list throws a NullPointerException in the loop below.
			List<File> list = fileMap.get(key);
			for (File file : list) {
				pictureSize += file.length();
				// Each part name joins the key and the file name, for example "sign" and "a.jpg"
				// give "sign^a.jpg".
				request.addFile(key + "^" + file.getName(), file.getAbsolutePath());
			}
			pictureSum += list.size();
		}
		Logger.d("ToDoLogic", "图片数量：" + pictureSum);
		// Integer division truncates to whole KB; for example 1,500,000 bytes logs 1464, and
		// pictureSize is only used for this log line.
		Logger.d("ToDoLogic", "图片总共大小kb：" + pictureSize / 1024);
		TaskExecutor.getInstance().execute(
				new TodoTask(R.id.uploadFile, subscriber, request, new FileUploadParser(keySet)));
	}

}
