/*
 * Drives a modal poll screen. handleJump parses the response JSON into resources and takes its
 * "Exam" map as the poll. It then resets the per-poll state and queues the navbar and content
 * templates, plus a results URL when the link carries #ShowResults. The navbar renders as soon as
 * its template arrives, and the poll content or the results render once every download is done.
 * Links clicked inside the poll return through processUrl, which saves answers into the poll maps,
 * submits the poll on a background thread or closes the modal. cancelDownloadingResources nulls
 * view, which submitPoll, displayError and showResults check before rendering.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.ClinadPollView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONException;

public class ClinadPollController extends AsynchronousController<View> {

	private ClinadPollView clinadPollView;
	private String submitUrl;
	private String contentTemplateUrl;
	private String navbarTemplateUrl;
	private String resultsUrl;
	private String doneLabel;
	/**
	 * Recreated by init and cleared on each jump, then filled with progress 0 and empty answers
	 * and content maps.
	 */
	private HashMap<String, Object> state;
	/**
	 * The "Exam" map from the latest jump. updateState changes its question and answer maps in
	 * place, and submitPoll sends this same map, so the saved selections are what gets posted.
	 */
	private HashMap<String, Object> poll;
	
	public ClinadPollController(NavigationManager navManager) {
		super(navManager, "application/x-clinad-poll+json");
	}

	@Override
	public void init() throws Exception {
		state = new HashMap<String, Object>();
		doneLabel = Config.getString(getAddress("lang.label.done"));
		// These URLs are later compared with downloaded response URLs to tell which template has
		// arrived.
		submitUrl = Config.getURL(getAddress("submit_url"));
		navbarTemplateUrl = Config.getURL(getAddress("nav_bar.template"));
		contentTemplateUrl = Config.getURL(getAddress("poll_content.template"));
	}

	@Override
	protected void createView() {
		clinadPollView = new ClinadPollView(this);
		view = clinadPollView.getView();
	}

	@Override
	public void destroyResources() {
		clinadPollView = null;
		super.destroyResources();
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		if(!checkLink(response)) {
			return false;
		}
		
		resources = Utils.jsonString2map(new String(response.getData()));
		// Assumes the response JSON holds a map under "Exam".
		poll = (HashMap<String, Object>)resources.get("Exam");
		ArrayList<String> urls = new ArrayList<String>(2);
		urls.add(navbarTemplateUrl);
		urls.add(contentTemplateUrl);
		
		// if #ShowResults return results screen
		resultsUrl = null;
		if(response.getURL().contains("#ShowResults")) {
            String userId = Utils.getUserId();
            // The configured results URL is a template, filled here with the user id and the
            // poll's "Id" and queued as a third download.
            String url = Config.getString(getAddress("results_url"));
            HashMap<String, Object> dict = new HashMap<String, Object>();
            dict.put("subscriber_id", userId);
            dict.put("slideshow_id", resources.get("Id"));
            url = renderTemplate(url, dict);
			resultsUrl = url;
			urls.add(url);
		}

		state.clear();
		state.put("progress", 0);
		state.put("answers", new HashMap<Integer, Object>());
		state.put("content", new HashMap<String, Object>());
		
		HashMap<String, Object> right_button = new HashMap<String, Object>();
		right_button.put("label", doneLabel);
		// The Done button links back to this location with #Done, which processUrl turns into
		// removeModal.
		right_button.put("url", response.getLocation() + "#Done");
		resources.put("right_button", right_button);
		downloadAdditionalResources(urls);
		
		// push poll screen modally
		TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				manager.getLayoutManager().setModal(clinadPollView.getView(), ClinadPollController.this);
			}});
		
		return true;
	}
	
	@Override
	protected synchronized void resourceDownloaded(CacheResponse response) {
		super.resourceDownloaded(response);
		String url = response.getURL();
		// Only the navbar is rendered per download, because it depends on resources alone. The
		// content needs every download, including results, so it waits for resourcesDownloaded.
		if(url.equals(navbarTemplateUrl)) {
			String navbar_html = renderTemplate(response.getStringValue(), resources);
			loadData(navbarTemplateUrl, clinadPollView.getNavbar(), navbar_html);
		}
	}
	
	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		if(resultsUrl != null) {
			CacheResponse resultResponse = responseMap.get(resultsUrl);
			HashMap<String, Object> data = resultResponse.getResources();
			Integer message_code = (Integer)Utils.getFromMap("Message.MessageCode", data);
			// Results are shown for a non-negative code or -2, and other codes show nothing. For
			// example, code 3 shows percentages, while 0 or -2 also marks the exam completed in
			// showResults.
			if(message_code != null && (message_code >= 0 || message_code == -2)) {
				showResults(data, message_code);
			}
		}
		else {
			String content_html = renderTemplate(responseMap.get(contentTemplateUrl).getStringValue(), resources);
			loadData(contentTemplateUrl, clinadPollView.getHtmlView(), content_html);
		}
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		view = null;
		clinadPollView = null;
		poll = null;
		resultsUrl = null;
		resources = null;
	}
	
	/**
	 * Parses a #SaveAnswer link and records the answer in the poll. answer_text wins over
	 * answer_ids, which wins over answer_id. An empty or absent value returns without touching the
	 * poll, as does an unknown question_id. For example, answer_ids "4, 7" becomes the list [4,
	 * 7].
	 */
	private void updateState(String url) {
		HashMap<String, String> params = Utils.parseParameters(url);
		Object val = null;
		boolean empty_string = false;
		
		if(params.get("answer_text") != null) {
			val = Utils.decode(params.get("answer_text"));
			empty_string = ((String) val).length() == 0;
		}
		else if(params.get("answer_ids") != null) {
			String param = params.get("answer_ids");
			empty_string = param.length() == 0;
			if(!empty_string) {
				String [] arr = param.split(",");
				ArrayList<Integer> intArray = new ArrayList<Integer>(arr.length);
				val = intArray;
				for(String str : arr) {
					intArray.add(Integer.parseInt(str.trim()));
				}
			}
		}
		else if(params.get("answer_id") != null) {
			String param = params.get("answer_id");
			empty_string = param.length() == 0;
			if(!empty_string) {
				val = Integer.parseInt(param.trim());
			}
		}
		if(empty_string || val == null) {
			return;
		}
		int question_id = Integer.parseInt(params.get("question_id").trim());
		
		ArrayList<HashMap<String, Object>> questions = (ArrayList<HashMap<String, Object>>)poll.get("Questions");
		HashMap<String, Object> q = null;

		for(HashMap<String, Object> qd : questions) {
			// The Integer is unboxed here, so ids are compared by value.
			if((Integer)qd.get("Id") == question_id) {
				q = qd;
				break;
			}
		}
		
		if(q == null) {
			return;
		}
		
		String type = (String) q.get("Type");
		// Every answer is rewritten: IsSelected is true only when its Id appears in the list. With
		// [4, 7], answers 4 and 7 become true and all others false.
		if(type.equals("Multi Select")) {
			ArrayList<HashMap<String, Object>> answers = (ArrayList<HashMap<String, Object>>)q.get("Answers");
			for(HashMap<String, Object> ans : answers) {
				ans.put("IsSelected", ((ArrayList<Integer>)val).indexOf(ans.get("Id")) >= 0);
			}
		}
		else if(type.equals("Single Select")) {
			ArrayList<HashMap<String, Object>> answers = (ArrayList<HashMap<String, Object>>)q.get("Answers");
			// Single Select expects a single id from answer_id, and exactly the matching answer is
			// marked selected.
			int ans_val = (Integer)val;
			for(HashMap<String, Object> ans : answers) {
				ans.put("IsSelected", ((Integer)ans.get("Id")) == ans_val);
			}
		}
		
		if (type.equals("Textbox"))
		    q.put("AnswerText", val);
	}
	
	/**
	 * Builds the payload under the lock, then posts it on a new thread so the network call stays
	 * off the caller's thread. Nothing happens once the view is gone.
	 */
	private synchronized void submitPoll() {
		if(view != null) {
			final Integer pid = Config.getInt(getAddress("publication_id"));
			final HashMap<String, Object> cmes = new HashMap<String, Object>();
			cmes.put("Id", resources.get("Id"));
			cmes.put("PublicationId", pid);
			cmes.put("SubscriberId", Utils.getUserId(false));
			cmes.put("Exam", poll);
			
			new Thread() {
				@Override
				public void run() {
					boolean success = false;
					try {
						URL url = new URL(submitUrl);
						HttpURLConnection conn = WebCache.openConnection(url);
						
						conn.addRequestProperty("Content-Type", "application/json; charset=utf-8");
						
						conn.setUseCaches(false);
						conn.setDoOutput(true);
						
						byte[] data = Utils.map2json(cmes).toString().getBytes();
						
						OutputStream wr = conn.getOutputStream();
						wr.write(data);
						wr.flush();
						
						// Success needs HTTP 200 and an accepted message code. Any other status or
						// code, or a JSON or IO exception, falls through to displayError.
						if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							HashMap<String, Object> response_dict = Utils.getMapFromJsonResponse(conn.getInputStream());
							Integer message_code = (Integer)Utils.getFromMap("Message.MessageCode", response_dict);
							
							if(message_code != null && (message_code >= 0 || message_code == -2)) {
								showResults(response_dict, message_code);
								success = true;
							}
						}
					} catch (JSONException e) {
						// reported below
					}
					catch (IOException e) {
						// reported below
					} finally {
						// The field is read once into a local, because cancelDownloadingResources
						// can null it while this thread runs.
						ClinadPollView v = clinadPollView;
						if(v != null) {
							v.hideIndicator();
						}
					}
					if(!success) {
						displayError();
					}
				}
			}.start();
			// The indicator is shown after the thread starts and is hidden in its finally block.
			clinadPollView.showIndicator();
		}
	}
	
	/**
	 * Sets exactly one of the two flags so the content template renders the matching error
	 * message. It then removes both flags so the next render of the poll does not repeat the
	 * error. The content template must already be in responseMap.
	 */
	private synchronized void displayError() {
		if(view == null) {
			return;
		}
		if(!Utils.isInternetAvailable()) {
			resources.put("poll_no_internet", true);
		}
		else {
			resources.put("poll_error", true);
		}
		String html = renderTemplate(responseMap.get(contentTemplateUrl).getStringValue(), resources);
		loadData(contentTemplateUrl, clinadPollView.getHtmlView(), html);
		resources.remove("poll_error");
		resources.remove("poll_no_internet");
	}
	
	private synchronized void showResults(HashMap<String, Object> response_dict, int message_code) {
		if(view != null) {
			HashMap<String, Object> resp = (HashMap<String, Object>)response_dict.get("Exam");
			// A top-level "Exam" comes from the submit response and posts the completion
			// notification. A results download has the data under "SlideShow.Exam" instead.
			if(resp != null) {
				NotificationCenter.postNotification("clinad_poll.completed");
			}
			else {
				resp = (HashMap<String, Object>)Utils.getFromMap("SlideShow.Exam", response_dict);
				
			}
			
			ArrayList<HashMap<String, Object>> questions = (ArrayList<HashMap<String, Object>>) poll.get("Questions");
			// Server data is matched to the poll by position, not by id, so question i and answer
			// j must be in the same order in both. A value is copied only when it is present.
			for(int i = 0; i < questions.size(); ++i) {
				
				ArrayList<HashMap<String, Object>> answers = (ArrayList<HashMap<String, Object>>) questions.get(i).get("Answers");
				for(int j = 0; j < answers.size(); ++j) {
					HashMap<String, Object> ans = answers.get(j);
					HashMap<String, Object> ans_r = (HashMap<String, Object>)Utils.getFromMap(
							String.format("Questions[%d].Answers[%d]", i, j), resp);
					Object percentage = ans_r.get("Percentage");
					if(percentage != null) {
						ans.put("Percentage", percentage);
					}
					Object ar = ans_r.get("AnswerResponses");
					if(ar != null) {
						ans.put("AnswerResponses", ar);
					}
				}	
			}
			
			if(message_code == 0 || message_code == -2) {
				poll.put("IsExamCompleted", true);
			}
			
			// Re-renders the content from resources, whose "Exam" entry is the same poll map
			// updated above.
			String content_html = renderTemplate(responseMap.get(contentTemplateUrl).getStringValue(), resources);
			loadData(contentTemplateUrl, clinadPollView.getHtmlView(), content_html);
		}
	}
	
	@Override
	public void processUrl(String url) {
		if(url.contains("#Done")) {
			manager.getLayoutManager().removeModal();
		}
		else if(url.contains("#SubmitPoll")) {
			submitPoll();
		}
		else if(url.contains("#SaveAnswer")) {
			updateState(url);
		}
		else {
			super.processUrl(url);
		}
	}

}
