package com.ralnotor.troposphere.models;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;

/**
 * Handles search for WebCache page and building the treeview menu to select files to view.
 */
public class DebugModel {
    private final Controller controller;
    public static final String DEBUG_SEARCH_URL="http://troposphere/debug/webcache/metadata?url=http://localstorage/";

    public DebugModel(Controller controller){
        this.controller = controller;
    }

    /**
     * Generates the html for the webcache search page.
     * @param request the original CacheResponse to update with errors
     * @param mustache the mustache template for display
     * @param webcache the webcache value to add to the context
     * @param context the context to add to for templating
     * @return the new contents
     */
    public String homeViewHtml(CacheResponse request,String mustache, String webcache, HashMap<String, Object> context) {
        //fetch the file metadata
        CacheResponse response=WebCache.getInstance().get(DEBUG_SEARCH_URL);
        String html;
        //an error has occurred
        if (response == null || response.getData().length == 0){
            request.updateError(response);
            html = "";
        } else {    //data is a JSON array of metadata
            // The bytes are decoded with the platform default charset.
            String search_request = new String(response.getData());
            //contain the url for each item
            ArrayList<String> debug_urls = new ArrayList<String>();
            //master list of objects to display
            ArrayList<Object> result = new ArrayList<Object>();
            //json is returned
            if (search_request.length() > 0) {
                //an array of metadata objects
                JSONArray metadata = new JSONArray(search_request);
                //the number of elements
                int size = metadata.length();
                //the hashmap used to build up the tree of url paths
                HashMap<String, Object> dict = new HashMap<String, Object>();
                //loop through the returned metadata
                for (int i = 0; i < size; i++) {
                    //strip off the localstorage server name
                    String url = metadata.getJSONObject(i).getString("url").substring("http://localstorage/".length());
                    debug_urls.add(url);
                    //add all the URL paths to a tree
                    for (String str : debug_urls) {
                        recursiveTreeParty(dict, str, str);
                    }
                }
                //Convert the tree into a list of objects containing
                // text which is
                //for most, the display text
                //urls if the item is a link
                //start_list:true if the item starts a list
                //end_list:true if the item ends a list
                treeWalk(dict, result);
            }
            //Add objects for application to display in a list view
            context.put("hierarchy", result);
            // The template reads the keys "hierarchy" and "webcache" from this context.
            context.put("webcache", webcache);
            html = controller.renderTemplate(mustache, context);
        }
        return html;
    }

    /**
     * Returns formatted html for a json string, rendered with the given template.
     * @param request the original page request, used for updating error info
     * @param json_string the text containing the JSON object
     * @param jsonConversionTemplate  url to the mustache template used to display the item
     * @param context the context to add to for rendering the template with
     * @return the rendered template
     */
    public String renderJSON(CacheResponse request, String json_string, String jsonConversionTemplate, HashMap<String, Object> context) {
        String html;
        CacheResponse response=WebCache.getInstance().get(jsonConversionTemplate);
        if (response.getData().length == 0){
            request.updateError(response);
            html = "";
        } else { //the template was found, so use it

            //need to get the template as String from response data
            String template = new String(response.getData());

            context.put("json_string", json_string );

            //render the template with the context
            html = controller.renderTemplate(template, context);
        }
        return html;
    }

    /**
     * recursively build a tree of the URL paths, given a string such as dir/dir2/file.txt
     * Build a hashmap:{"dir" : {"dir2": {file.txt:{full_url:"http://localstorage/dir/dir2/file.txt"}}}}
     * @param dict the tree to construct
     * @param str the the current URL to parse and add to tree
     * @param full_url the full_url of str before stripping of paths
     */
    private static void recursiveTreeParty(HashMap<String, Object> dict, String str, String full_url) {
        String[] arr;
        // The debug prefix is dropped so that those entries are keyed from the path after
        // "debug/".
        if (str.startsWith("http://localstorage/debug/")) {
            arr = str.substring("http://localstorage/debug/".length()).split("/");
        } else {
            arr = str.split("/");
        }
        // A string made only of slashes splits into an empty array and adds nothing.
        if (arr.length != 0) {
            String main = arr[0];
            if (!dict.containsKey(main)) {
                dict.put(main, new HashMap<String, Object>());
            }
            if (arr.length > 1) {
                // The remaining segments are rejoined with a trailing '/'. For example,
                // "dir2/file.txt/" splits back to ["dir2", "file.txt"], because split drops
                // trailing empty strings.
                StringBuilder substring = new StringBuilder();
                for (int i = 1; i < arr.length; i++) {
                    substring.append(arr[i]).append('/');
                }

                recursiveTreeParty((HashMap<String, Object>) dict.get(main), substring.toString(), full_url);
            } else {
                ((HashMap) dict.get(main)).put("full_url","http://localstorage/"+full_url);
            }
        }
    }

    /** treeWalk converts a tree generated by recursiveTreeParty to a flat list structure.
     * This structure is made of a list of objects which describe
     * start and end of lists.
     *
     * @param input the tree of URLs to walk through
     * @param output  the Array indicating a tree view of input
     *
     */
    private static void treeWalk(HashMap<String, Object> input,ArrayList<Object> output) {
        // The "full_url" entry holds the link of this node itself, so it is skipped as a child.
        for (String key: input.keySet()){
            if (!key.equals("full_url")) {
                HashMap<String,Object> value = (HashMap<String,Object>)input.get(key);
                String full_url = (String) value.get("full_url");
                //a link, store it under url and text otherwise
                // it's only text
                if (full_url != null){

                    HashMap<String,Object> temp = new HashMap<String, Object>();
                    temp.put("url", full_url);
                    temp.put("text",key);
                    output.add(temp);
                }

                // A node is a leaf when it has no children: either size 0, or size 1 where that
                // one entry is full_url. Any other node emits start_list, then its children, then
                // end_list. A node that is both a link and a directory emits the link entry first
                // and then the list.
                if (value.size() <= 1 && !(value.size()==1 && full_url == null)) {
                    //we hit a leaf and finish this iteration
                    continue;
                } else {
                    HashMap<String,Object> dict = new HashMap<String, Object>();

                    dict.put("start_list",true);
                    dict.put("text", key);
                    output.add(dict);

                    treeWalk(value, output);

                    HashMap<String, Object> dict1 = new HashMap<String, Object>();
                    dict1.put("end_list", true);

                    output.add(dict1);
                }
            }
        }
    }


}
