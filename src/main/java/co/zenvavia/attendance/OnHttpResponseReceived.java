/*
 * Callback receiving an HTTP request's type tag and its JSON response.
 */
package co.zenvavia.attendance;

public interface OnHttpResponseReceived {
    public void onHttpResponseReceived(String requestType, String responseObjectJson);
}
