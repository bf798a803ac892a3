package velmetia.demo.db;

/**
 * One timer row of the vin table. Times use the pattern "yyyy-M-d HH:mm:ss"; an empty
 * end_time marks a running timer.
 */
public class VinInfo {

	private String vin;
	private String type;
	private String start_time;
	private String end_time;
	// "0" until the server confirms the row, "1" after.
	private String status = "0";

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
