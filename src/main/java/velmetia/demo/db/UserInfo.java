package velmetia.demo.db;

/**
 * The signed-in user: the server's address, the account and the token that the server
 * handed out at sign-in.
 */
public class UserInfo {

	private String serverUrl;
	private String username;
	private String password;
	private String token;

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
