/*
 * Sends JSON requests to a list of servers on a background AsyncTask while the calling thread
 * blocks on get(), and turns each reply into a status string. Each public entry method sets the
 * static requestType and any payload field (licenseCode, sendData, calibrationIndexes), then
 * starts a RequestTask and waits for it. doInBackground reads those statics to build the request,
 * appends it to pendingRequests, keeps its JSON in requestJson and posts it. Because all of this
 * state is static, two requests running at once would overwrite each other's type and payload.
 * pingServer also shows an update dialog for one specific server reply and copies per-license
 * limits into LicenseManager.
 */
package app.calibration;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import app.calibration2.JsonMap;
import app.calibration2.LicenseManager;
import app.calibration2.ParallelLists;

import com.brasavel.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

import c.b.a.a.ViewUtils;

public class CalibrationClient {
	/**
	 * Raw body of the last reply. Callers reset it to "" before each request; the server loop sets
	 * it to null and puts "" back when no server answers.
	 */
	public static String responseText = "";
	/**
	 * Chooses both the payload that is built and the reply section that is checked. Entry methods
	 * set it before execute() and clear it to "" after get() returns.
	 */
	public static String requestType = "";
	public static String licenseCode = "";
	public static String etalonsQrCode = "";
	public static Integer[] calibrationIndexes;
	/**
	 * Every built or resent request is appended here; nothing in this class removes entries.
	 */
	public static ArrayList<JsonMap> pendingRequests = new ArrayList<>();
	/**
	 * Serialized form of the last request. A "resend" posts this string as it is instead of
	 * building a new one.
	 */
	public static String requestJson;
	public static Dialog updateDialog;
	public static Context appContext;
	public static JsonMap shareData;
	public static JsonMap sendData;


	/**
	 * Parallel lists: the flag at index i is passed to postRequest together with the address at
	 * index i.
	 */
	public static ParallelLists serverList = new ParallelLists(new String[] {"https://server.example:8080/"}, new Boolean[] {true});

	public RequestTask currentTask;





	/**
	 * Yields "<kind> ok" on success and "false" otherwise; any exception thrown inside becomes
	 * "false".
	 */
	public class RequestTask extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... strings) {
			try {
				JsonMap requestObject = new JsonMap();
				if (!requestType.equals("resend")) {
					requestObject.putChecked("user_info", VersionInfo.info, true, false);
					requestObject.putChecked("licenses", PermissionHelper.licenseStore.toJson(), true, false);
					requestObject.putChecked("ask", requestType, true, false);
					// For calibration, each top-level key of buildCalibrationData ("calibr_data"
					// and "calibr_history") is copied into the request itself.
					if (requestType == "calibr_data") {
						JsonMap data = buildCalibrationData();
						for (Object key : data.keys) {
							requestObject.putChecked(key, data.get(key), false, true);
						}
					}
					if (requestType == "checklicense" || requestType == "activatelicense") requestObject.putChecked("licensecode", licenseCode, true, false);
					if (requestType == "getetalonsbyqrcode") requestObject.putChecked("etalonsqrcode", etalonsQrCode, true, false);
					if (requestType == "senddata") requestObject.putChecked("senddata", sendData, true, false);
					if (requestType == "share") requestObject.putChecked("share_data", shareData, true, false);
					// The request is recorded before it is sent, so it stays in the list even if
					// every server fails.
					pendingRequests.add(requestObject);
					requestJson = requestObject.toJson();
				}
				else {
					// The stored JSON is reused as it is; only its "ask" value is read back so the
					// reply can be checked. If it cannot be parsed, "unknown" is used, and then
					// any reply that parses as JSON is accepted.
					try {
						JSONObject jsonObject = new JSONObject(requestJson);
						requestType = jsonObject.getString("ask");
					}
					catch (Exception ex) {
						requestType = "unknown";
					}
					// A resend is recorded as a wrapper holding a flag, the kind and the raw JSON,
					// not as a rebuilt request object.
					pendingRequests.add(new JsonMap(
							new String[] {"resend", "ask", "data"},
							new Object[] {true, requestType, requestJson}));
				}


				// Try each server in turn until one answers
				responseText = null;
				// The first non-null reply ends the loop; an exception from one server only moves
				// on to the next. For example, if server 0 throws and server 1 returns text,
				// server 1's text is used.
				for (int i = 0; i < serverList.names.size(); i++) {
					try {
						responseText = ViewUtils.postRequest(serverList.names.get(i), serverList.flags.get(i), requestJson);
						if (responseText != null) break;
					}
					catch (Exception ex) {
					}
				}

				// Leaving responseText as "" rather than null lets pingServer skip its reply
				// checks without a null test.
				if (responseText == null) {
					responseText = "";
					return "false";
				}
				JSONObject jsonObject = new JSONObject(responseText);
				// Each kind looks at the "error" string in its own reply section, and an empty
				// string means success. The section names do not always match the ask value
				// ("calibration_data", "ping_data", "suported_data"). A missing section or field
				// throws and ends up as "false".
				if (requestType.equals("calibr_data")) return ((jsonObject.getJSONObject("calibration_data").getString("error").isEmpty()) ? "calibration ok" : "false");
				if (requestType.equals("ping")) return ((jsonObject.getJSONObject("ping_data").getString("error").isEmpty()) ? "ping ok" : "false");
				if (requestType.equals("checklicense")) return ((jsonObject.getJSONObject("checklicense").getString("error").isEmpty()) ? "checklicense ok" : "false");
				if (requestType.equals("activatelicense")) return ((jsonObject.getJSONObject("activatelicense").getString("error").isEmpty()) ? "activatelicense ok" : "false");
				if (requestType.equals("getetalonsbyqrcode")) return ((jsonObject.getJSONObject("getetalonsbyqrcode").getString("error").isEmpty()) ? "getetalonsbyqrcode ok" : "false");
				if (requestType.equals("supported_full_list")) return ((jsonObject.getJSONObject("suported_data").getString("error").isEmpty()) ? "getsupportedfulllist ok" : "false");
				if (requestType.equals("senddata")) return ((jsonObject.getJSONObject("senddata").getString("error").isEmpty()) ? "senddata ok" : "false");
				if (requestType.equals("share")) return ((jsonObject.getJSONObject("share").getString("error").isEmpty()) ? "share ok" : "false");
				if (requestType.equals("unknown")) return "unknown ok";
				return "false";
			} catch (Exception ex) {
				return "false";
			}
		}
	}



	/**
	 * Blocks the calling thread until the ping finishes. Returns true only for "ping ok", but it
	 * also applies any license limits found in the reply.
	 */
	public static Boolean pingServer(Context context, Boolean showLostConnectionMessage) {

		CalibrationClient calibrationClient = new CalibrationClient();
		appContext = context;
		responseText = "";
		requestType = "ping";
		calibrationClient.currentTask = calibrationClient.new RequestTask();
		calibrationClient.currentTask.execute();
		Boolean result = false;
		try {
			String answer = calibrationClient.currentTask.get();
			requestType = "";
			result = (answer == "ping ok");
			// On failure the raw reply text is searched for the outdated-version marker.
			if (!result && responseText.length() > 0) {
				if (responseText.indexOf("outdated version(9543870)") != -1) {
					// The static updateDialog is assigned below through an instance reference, so
					// this check sees the dialog from earlier calls and stops a second one from
					// opening.
					if (updateDialog == null || !updateDialog.isShowing()) {
						LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View needUpdateView =inflater.inflate(R.layout.dialog_need_update, null);

						Button buttonYes = (Button) needUpdateView.findViewById(R.id.btn_yes);
						Button buttonNo = (Button) needUpdateView.findViewById(R.id.btn_no);
						buttonNo.setOnClickListener(new DismissClickListener(calibrationClient));
						buttonYes.setOnClickListener(new ContextClickListener(calibrationClient, context));
						calibrationClient.updateDialog = new Dialog(context);
						calibrationClient.updateDialog.setContentView(needUpdateView);
						calibrationClient.updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
						// Not cancelable, so the dialog can only be closed through its two
						// buttons.
						calibrationClient.updateDialog.setCancelable(false);
						calibrationClient.updateDialog.show();
					}
				}
			}
		}
		catch (InterruptedException | ExecutionException ex) {
		}
		if (!result && showLostConnectionMessage) ViewUtils.showToastFromResource(context, R.string.no_server_response);

		// Runs whether or not the ping succeeded. When responseText is "", the JSONObject
		// constructor throws, so limits are neither recomputed nor saved.
		try {
			JSONObject jsonObject = new JSONObject(responseText);
			// For each object under ping_data.ld, the license whose QR code equals the key gets
			// fresh limits and then the ones from "limits". Keys that match no license are
			// ignored, and only the first matching index is updated.
			if (jsonObject.getJSONObject("ping_data").has("ld")) {
				JSONObject limits = jsonObject.getJSONObject("ping_data").getJSONObject("ld");
				Iterator<String> i = limits.keys();
				while (i.hasNext()) {
					String key = i.next();
					if (limits.get(key) instanceof JSONObject) {
						JSONObject ld = limits.getJSONObject(key).getJSONObject("limits");
						for (int s = 0; s < LicenseManager.count2(); s++) {
							if (LicenseManager.qrcodes.get(s).equals(key)) {
								LicenseManager.limits.set(s, new LicenseManager.LicenseLimits());
								LicenseManager.addLimits(context, ld, s);
								break;
							}
						}

					}
				}
			}

			// Runs after any ping_data reply, even one without an "ld" section.
			LicenseManager.recomputeLimits();
			LicenseManager.save(context);
		}
		catch (Exception ex) {
			;
		}
		return result;
	}




	/**
	 * Uses the licenseCode set by the caller and clears it afterwards. If get() throws,
	 * requestType and licenseCode are left as they were.
	 */
	public boolean checkLicense() {
		responseText = "";
		requestType = "checklicense";
		currentTask = new RequestTask();
		currentTask.execute();
		try {
			String answer = currentTask.get();
			requestType = "";
			licenseCode = "";
			return (answer == "checklicense ok");
		}
		catch (InterruptedException | ExecutionException ex) {
		}
		return false;
	}





	/**
	 * Counts any "... ok" answer as success, including "unknown ok" when the stored JSON had no
	 * readable "ask".
	 */
	public boolean resendRequest(String json) {
		responseText = "";
		requestType = "resend";
		requestJson = json;
		currentTask = new RequestTask();
		currentTask.execute();
		try {
			String answer = currentTask.get();
			requestType = "";
			return answer.contains(" ok");
		}
		catch (Exception ex) {
		}
		return false;
	}




	/**
	 * Like checkLicense, this clears licenseCode afterwards; sendData stays set.
	 */
	public boolean sendData(JsonMap data) {
		responseText = "";
		requestType = "senddata";
		sendData = data;
		currentTask = new RequestTask();
		currentTask.execute();
		try {
			String answer = currentTask.get();
			requestType = "";
			licenseCode = "";
			return (answer == "senddata ok");
		}
		catch (Exception ex) {
		}
		return false;
	}




	/**
	 * The indexes must be set before the task runs, because buildCalibrationData iterates them;
	 * null would make the task return "false".
	 */
	public boolean requestCalibration(Integer[] indexes) {
		responseText = "";
		requestType = "calibr_data";
		calibrationIndexes = indexes;
		currentTask = new RequestTask();
		currentTask.execute();
		try {
			String answer = currentTask.get();
			requestType = "";
			return (answer == "calibration ok");
		}
		catch (Exception ex) {
		}
		return false;
	}




	/**
	 * This builder changes Calibration.dataStore: it rebuilds buffer and sums on every call.
	 */
	public JsonMap buildCalibrationData () {

		JsonMap jsonObject = new JsonMap();

		JsonMap calibrationData = new JsonMap();
		JsonMap calibrationHistory = new JsonMap();
		JsonMap baseCalibrationData = new JsonMap();
		ArrayList<Double> freqs = AppState.toneController.getFrequencies();
		Calibration.DataStore data = Calibration.dataStore;



		// For each tone f, buffer gets the mean of the non-zero tertiary values over all etalons.
		// For example, 2.0, 0.0 and 4.0 give 6.0 / 2 = 3.0. If every value is zero the division is
		// 0.0/0, which yields NaN and does not throw.
		int count = 0;
		data.buffer.clear();
		data.sums.clear();
		for (int f = 0; f < AppState.toneController.toneCount(); f++) {
			double buffSum = 0.0d;
			count = 0;
			for (int i = 0; i < Calibration.etalons.count; i++)
				for (int j = 0; j < data.tertiary.get(f).get(i).size(); j++)
					if (data.tertiary.get(f).get(i).get(j) != 0.0) {
						buffSum += data.tertiary.get(f).get(i).get(j);
						count++;
					}
			data.buffer.add(buffSum / count);
			Calibration.airMinimums.set(f, data.minimums.get(f));
			data.sums.add(data.maximums.get(f));
			data.minimums.set(f, data.minimums.get(f));
		}


		// Each per-frequency value becomes its own single-element row
		if (data.minimums.size() > 0) {
			ArrayList<ArrayList<Double>> minimumRows = new ArrayList<>();
			for (Double value : data.minimums) {
				minimumRows.add(new ArrayList<>());
				minimumRows.get(minimumRows.size() - 1).add(value);
			}
			calibrationData.put(1, new JsonMap(freqs, minimumRows));

			ArrayList<ArrayList<Double>> bufferRows = new ArrayList<>();
			for (Double value : data.buffer) {
				bufferRows.add(new ArrayList<>());
				bufferRows.get(bufferRows.size() - 1).add(value);
			}
			calibrationHistory.put(1, new JsonMap(freqs, bufferRows));

			ArrayList<ArrayList<Double>> sumRows = new ArrayList<>();
			for (Double value : data.sums) {
				sumRows.add(new ArrayList<>());
				sumRows.get(sumRows.size() - 1).add(value);
			}
			baseCalibrationData.put(1, new JsonMap(freqs, sumRows));
		}

		// Each selected etalon is keyed by its value. Each list takes column ii from every
		// per-frequency row; if a row lacks ii, the exception stops that loop and the partly
		// filled list is stored anyway.
		for (int ii : calibrationIndexes) {
			Double micron = Calibration.etalons.getValue(ii);
			ArrayList array = new ArrayList<>();
			try {
				for (int k = 0; k < data.primary.size(); k++)
					array.add(data.primary.get(k).get(ii));
			} catch (Exception ex) {
			}
			calibrationData.put(micron, new JsonMap(freqs, array));


			array = new ArrayList<>();
			try {
				for (int k = 0; k < data.secondary.size(); k++)
					array.add(data.secondary.get(k).get(ii));
			} catch (Exception ex) {
			}
			calibrationHistory.put(micron, new JsonMap(freqs, array));


			array = new ArrayList<>();
			try {
				for (int k = 0; k < data.tertiary.size(); k++)
					array.add(data.tertiary.get(k).get(ii));
			} catch (Exception ex) {
			}
			baseCalibrationData.put(micron, new JsonMap(freqs, array));

		}

		// Each list starts with the entry for key 1 (1.0, 0, ""), followed by one entry per index
		// in the order of calibrationIndexes, so its positions line up with the keys above.
		ArrayList<Object> micronsList = new ArrayList<>();
		micronsList.add(1.0);
		for (Integer index : calibrationIndexes) micronsList.add(Calibration.etalons.values.get(index));

		ArrayList<Object> numbersList = new ArrayList<>();
		numbersList.add(0);
		for (Integer index : calibrationIndexes) numbersList.add(Calibration.etalons.numbers.get(index));

		ArrayList<Object> qrsList = new ArrayList<>();
		qrsList.add("");
		for (Integer index : calibrationIndexes) qrsList.add(Calibration.etalons.qrCodes.get(index));

		jsonObject.putChecked("calibr_data", new JsonMap(
				new String[] {"main_freq", "analog", "nops", "air", "microns", "nombers", "qrs", "infinity", "TempType"},
				new Object[] {AppState.toneController.selected, calibrationData, calibrationHistory, baseCalibrationData, micronsList,
						numbersList,
						qrsList,
						data.maximums,
						data.paused}), true, false);



		//////////////HISTORY jsonObject/////////////
		ArrayList<Double> Freq = Calibration.measurementSession.freqSweep.frequencies;






		ArrayList<ArrayList<Double>> AirList = data.splitRows(true);
		ArrayList<ArrayList<Double>> MicList = data.splitRows(false);

		JsonMap JsonObjectHistory = new JsonMap();
		JsonObjectHistory.putChecked("iOps", new JsonMap(
				new String[]{"Airs", "0mics"},
				new Object[]{new JsonMap(Freq, AirList), new JsonMap(Freq, MicList)}), true, false);
		//Экспорт вектора объема
		JsonObjectHistory.putChecked("Volume", data.indexes, true, false);
		//Экспорт вектора дельт
		JsonObjectHistory.putChecked("AirConst", SpectrumMonitor.baseValue, true, false);
		//Экспорт массива воздуха
		JsonObjectHistory.putChecked("AirHist", data.sequences, true, false);

		JsonObjectHistory.putChecked("VRange", SpectrumMonitor.frameSize, true, false);
		JsonObjectHistory.putChecked("iOpsAmplifer", SpectrumMonitor.tolerance, true, false);


		//Экспорт коэффициентов для воздуха  ACHAmpiFactS
		ArrayList factServer = new ArrayList<>();
		// Tone volumes are paired with Freq from the frequency sweep by position, not with the
		// tone controller's own frequencies.
		for (int kAmplifer = 0; kAmplifer < AppState.toneController.tones.size(); kAmplifer++) {
			factServer.add(AppState.toneController.tones.get(kAmplifer).volume);
		}
		JsonObjectHistory.putChecked("Amplifer_k", new JsonMap(Freq, factServer), true, false);
		JsonObjectHistory.putChecked("FreqList", Freq, true, false);


		// Each set of sweep levels is included only when it has exactly one row per frequency in
		// Freq; rangeLevels may also be null and is then skipped.
		if (Calibration.measurementSession.freqSweep.airUpLevels.size() == Freq.size()) {


			ArrayList<ArrayList<Double>> methods = Calibration.measurementSession.freqSweep.airUpLevels;
			JsonObjectHistory.putChecked("ACHAirUp", new JsonMap(Freq, methods), true, false);
		}
		if (Calibration.measurementSession.freqSweep.feLevels.size() == Freq.size()) {


			ArrayList<ArrayList<Double>> methods = Calibration.measurementSession.freqSweep.feLevels;
			JsonObjectHistory.putChecked("ACHFeUp", new JsonMap(Freq, methods), true, false);
		}
		if (Calibration.measurementSession.freqSweep.rangeLevels != null && Calibration.measurementSession.freqSweep.rangeLevels.size() == Freq.size()) {


			ArrayList<ArrayList<Double>> methods = Calibration.measurementSession.freqSweep.rangeLevels;
			JsonObjectHistory.putChecked("ACHRange", new JsonMap(Freq, methods), true, false);
		}
		// The air sweep block is optional and is left out entirely when there is no air sweep.
		if (Calibration.measurementSession.airSweep != null) {

			JsonObjectHistory.putChecked("VolumeRange", Calibration.measurementSession.airSweep.volumeRange, true, false);

			JsonObjectHistory.putChecked("AnalogAir", Calibration.measurementSession.airSweep.feLevels, true, false);
			JsonObjectHistory.putChecked("AnalogFe", Calibration.measurementSession.airSweep.rangeLevels, true, false);
		}


		JsonObjectHistory.putChecked("TotalRange", Calibration.measurementSession.freqSweep.totalRange, true, false);
		JsonObjectHistory.putChecked("AirStableAnaliz", data.model, true, false);

		//Диагностика сохранения диаг воздуха
		try { JsonObjectHistory.putChecked("HistoryAirCorrect", SpectrumMonitor.pendingEtalons.buildReport(), true, false); } catch (Exception ex3) {
			// If buildReport throws, the exception object is stored under the same key, so building
			// still finishes.
			JsonObjectHistory.putChecked("HistoryAirCorrect", ex3, true, false);
		}

		// Together with "calibr_data", this is one of the two keys that doInBackground copies into
		// the request.
		jsonObject.putChecked("calibr_history", JsonObjectHistory, true, false);

		return jsonObject;
	}


}
