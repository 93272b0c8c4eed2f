/*
 * Groups heatmap peaks into people with part affinity fields (PAFs). process_paf turns each
 * heatmap cell above THRESH_HEAT into a numbered peak per part and scores every peak pair of each
 * limb in COCOPAIRS by sampling the PAF along the line between them. It keeps the best
 * non-conflicting pairs and chains them into person rows in subset. The getters then read subset
 * and peak_infos_line, and both stay valid only until the next process_paf call clears them.
 */
package com.Calranor.JustDanceMobile;

import java.util.Vector;

public class PafProcess {

	static float THRESH_HEAT = 0.05f;
	static int STEP_PAF = 10;
	static float THRESH_VECTOR_SCORE = 0.05f;
	static int THRESH_VECTOR_CNT1 = 6;
	static int THRESH_PART_CNT = 4;
	static float THRESH_HUMAN_SCORE = 0.3f;
	static int NUM_PART = 18;
	static int COCOPAIRS_SIZE = 19;
	/**
	 * Row k gives the two pafmat channels read as the x and y PAF components for limb k of
	 * COCOPAIRS.
	 */
	static int[][] COCOPAIRS_NET = { { 12, 13 }, { 20, 21 }, { 14, 15 }, { 16, 17 }, { 22, 23 }, { 24, 25 },
			{ 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 8, 9 }, { 10, 11 }, { 28, 29 }, { 30, 31 }, { 34, 35 },
			{ 32, 33 }, { 36, 37 }, { 18, 19 }, { 26, 27 } };

	/**
	 * Row k names the two part indices, into the NUM_PART peak lists, joined by limb k; the first
	 * 17 rows may start a new person row, the last two may not.
	 */
	static int[][] COCOPAIRS = { { 1, 2 }, { 1, 5 }, { 2, 3 }, { 3, 4 }, { 5, 6 }, { 6, 7 }, { 1, 8 }, { 8, 9 },
			{ 9, 10 }, { 1, 11 }, { 11, 12 }, { 12, 13 }, { 1, 0 }, { 0, 14 }, { 14, 16 }, { 0, 15 }, { 15, 17 },
			{ 2, 16 }, { 5, 17 } };


	class Peak {
		int x;
		int y;
		int id;
		float score;
	}


	class Connection {
		int cid1;
		int cid2;
		int peak_id1;
		int peak_id2;
		float score;
	}


	class VectorXY {
		float x;
		float y;
	}


	class ConnectionCandidate {
		int idx1;
		int idx2;
		float score;
		float etc;
	}


	private int roundpaf(float v) {
		// Adds 0.5 and truncates, so non-negative values round half up: 2.5 becomes 3 and 2.4
		// becomes 2.
		return (int) (v + 0.5);
	}


	/**
	 * Each row holds 20 floats: slots 0 to 17 are peak ids per part (-1 when empty), slot 18 is
	 * the summed score and slot 19 is the part count.
	 */
	private Vector<Vector<Float>> subset = new Vector<Vector<Float>>();
	/**
	 * Peaks in id order: ids are handed out part by part in the same order this list is filled, so
	 * get(cid) returns the peak whose id is cid.
	 */
	private Vector<Peak> peak_infos_line = new Vector<Peak>();


	/**
	 * Samples STEP_PAF points from peaks0 toward peaks1, excluding peaks1 itself. Example: x from
	 * 10 to 30 gives dx 2 and samples at x 10, 12 and so on up to 28. Each sample reads the two
	 * channels at the rounded point.
	 */
	private VectorXY[] get_paf_vectors(float[][][] pafmat, int cocopair_net0, int cocopair_net1, int output_h,
			int output_w, Peak peaks0, Peak peaks1) {
		VectorXY[] onePAF = new VectorXY[STEP_PAF];

		float dx = (float) (peaks1.x - peaks0.x) / STEP_PAF;
		float dy = (float) (peaks1.y - peaks0.y) / STEP_PAF;

		for (int i = 0; i < STEP_PAF; i++) {
			int src_x = roundpaf(peaks0.x + dx * i);
			int src_y = roundpaf(peaks0.y + dy * i);
			VectorXY v = new VectorXY();
			// X-coordinate of PAF
			v.x = pafmat[src_y][src_x][cocopair_net0];
			// Y-coordinate of PAF
			v.y = pafmat[src_y][src_x][cocopair_net1];
			onePAF[i] = v;
		}
		return onePAF;
	}


	/**
	 * Returns 0 in all cases; the results live in subset and peak_infos_line.
	 */
	public int process_paf(int image_h, int image_w, int output_h, float[][][] heatmap, int output_w, int output_ch,
			int batch_size, float[][][] heatpeaks, int batchsize, int pafmat_h, int pafmat_w, float[][][] pafmat)
	{
		// Store the index of the peak
		int peak_cnt = 0;
		Vector<Vector<Peak>> peak_infos = new Vector<Vector<Peak>>();

		for (int i = 0; i < NUM_PART; i++) {
			peak_infos.add(new Vector<Peak>());
			for (int y = 0; y < image_h; y++) {
				for (int x = 0; x < image_w; x++) {
					// Every cell above the threshold becomes a peak, and its score comes from
					// heatpeaks rather than heatmap.
					if (heatmap[y][x][i] > THRESH_HEAT) {
						Peak p = new Peak();
						p.id = peak_cnt++;
						p.x = x;
						p.y = y;
						p.score = heatpeaks[y][x][i];
						peak_infos.get(i).add(p);
					}
				}
			}
		}


		// Connection between all joints
		peak_infos_line.clear();
		for (int i = 0; i < NUM_PART; i++) {
			for (int j = 0; j < peak_infos.get(i).size(); j++) {
				// At a specific joint (specific i), the position of the joint (j)
				peak_infos_line.add(peak_infos.get(i).get(j));
			}
		}


		// Connect keypoints
		Vector<Vector<Connection>> connection_all = new Vector<Vector<Connection>>();
		for (int k = 0; k < COCOPAIRS_SIZE; k++) {
			Vector<ConnectionCandidate> connection_temp = new Vector<ConnectionCandidate>();
			Vector<Connection> connection = new Vector<Connection>();
			connection_all.add(connection);
			int cocoPairs0 = COCOPAIRS[k][0];
			int cocoPairs1 = COCOPAIRS[k][1];
			Vector<Peak> peaks0 = peak_infos.get(cocoPairs0);
			Vector<Peak> peaks1 = peak_infos.get(cocoPairs1);
			int nA = peaks0.size();
			int nB = peaks1.size();

			// A limb with no peak on either end adds an empty connection list, so connection_all
			// keeps one entry per limb index.
			if (nA == 0 || nB == 0) {
				continue;
			}

			for (int i = 0; i < nA; i++) {
				// id set for each joint
				Peak peaks0i = peaks0.get(i);
				for (int j = 0; j < nB; j++) {
					Peak peaks1j = peaks1.get(j);
					VectorXY d = new VectorXY();
					d.x = peaks1j.x - peaks0i.x;
					d.y = peaks1j.y - peaks0i.y;
					float norm_d = (float) Math.sqrt(d.x * d.x + d.y * d.y);
					// Skips coincident peaks, which would divide by zero below.
					if ( norm_d < 1e-12){
						continue;
					}
					d.x = d.x / norm_d;
					d.y = d.y / norm_d;

					int cocopair_net0 = COCOPAIRS_NET[k][0];
					int cocopair_net1 = COCOPAIRS_NET[k][1];
					VectorXY[] paf = get_paf_vectors (pafmat, cocopair_net0, cocopair_net1, pafmat_h, pafmat_w, peaks0i, peaks1j);
					float s = 0;
					int vec_cnt = 0;
					for (int index = 0; index < STEP_PAF; index++) {
						float score = d.x * paf[index].x + d.y * paf[index].y;
						s += score;
						if (score > THRESH_VECTOR_SCORE) {
							vec_cnt++;
						}
					}
					// The average projection is penalized only when the peaks lie more than half
					// of output_w apart. Example: output_w 46 and distance 30 add 23/30 - 1, about
					// -0.23, while a distance of 20 adds nothing.
					float score = s / STEP_PAF + (float) Math.min(0, output_w * 0.5 / norm_d - 1);


					if (vec_cnt > THRESH_VECTOR_CNT1 && score > 0) {
						ConnectionCandidate temp = new ConnectionCandidate();
						temp.idx1 = i;
						temp.idx2 = j;
						temp.score = score;
						temp.etc = score + peaks0i.score + peaks1j.score;
						connection_temp.add(temp);
					}
				}
			}

			connection_temp.sort((ConnectionCandidate a, ConnectionCandidate b) ->
			{
				if (a.score > b.score) {
					return -1;
				} else if (a.score == b.score) {
					return 0;
				} else {
					return 1;
				}
			});

			// Candidates are taken strongest first. One whose peak on either side is already used
			// is skipped, so each peak joins at most one connection per limb.
			for (int c = 0; c < connection_temp.size(); c++) {
				ConnectionCandidate candidate = connection_temp.get(c);
				boolean found = false;
				for (int index = 0; index < connection.size(); index++) {
					if (connection.get(index).peak_id1 == candidate.idx1 || connection.get(index).peak_id2 == candidate.idx2) {
						found = true;
						break;
					}
				}

				if (!found) {
					Connection conn = new Connection();
					conn.peak_id1 = candidate.idx1;
					conn.peak_id2 = candidate.idx2;
					conn.score = candidate.score;
					conn.cid1 = peaks0.get(candidate.idx1).id;
					conn.cid2 = peaks1.get(candidate.idx2).id;
					connection.add(conn);
				}
			}
		}

		// chain keypoints

		subset.clear();

		for (int k = 0; k < COCOPAIRS_SIZE; k++) {
			Vector<Connection> connection = connection_all.get(k);
			int cocoPairs0 = COCOPAIRS[k][0];
			int cocoPairs1 = COCOPAIRS[k][1];
			int numConn = connection.size();

			for (int c = 0; c < numConn; c++) {
				int joint_count = 0;
				int j1 = 0;
				int j2 = 0;
				// Counts rows already holding either endpoint in the limb's slots; only the first
				// two matches are recorded in j1 and j2.
				for (int i = 0; i < subset.size(); i++) {
					if (subset.get(i).get(cocoPairs0) == connection.get(c).cid1
							|| subset.get(i).get(cocoPairs1) == connection.get(c).cid2) {
						if (joint_count == 0) {
							j1 = i;
						}
						if (joint_count == 1) {
							j2 = i;
						}
						joint_count++;
					}
				}

				if (joint_count == 1) {
					// Extends the single matching row with the second endpoint unless it is
					// already there, adding that peak's score plus the link score.
					if (subset.get(j1).get(cocoPairs1) != connection.get(c).cid2) {
						subset.get(j1).set(cocoPairs1, (float) connection.get(c).cid2);
						subset.get(j1).set(19, subset.get(j1).get(19) + 1);
						subset.get(j1).set(18, subset.get(j1).get(18) + peak_infos_line.get(connection.get(c).cid2).score
								+ connection.get(c).score);
					}
				} else if (joint_count == 2) {
					int flag = 0;
					for (int j = 0; j < NUM_PART; j++) {
						// Rows holding a positive id in the same slot overlap, so they are not
						// merged; the link is added to the first row instead.
						if (subset.get(j1).get(j) > 0 && subset.get(j2).get(j) > 0) {
							flag = 2;
						}
					}

					if (flag == 0) {
						for (int j = 0; j < NUM_PART; j++) {
							subset.get(j1).set(j, subset.get(j1).get(j) + subset.get(j2).get(j) + 1);
						}
						subset.get(j1).set(19, subset.get(j1).get(19) + subset.get(j2).get(19));
						subset.get(j1).set(18, subset.get(j1).get(18) + subset.get(j2).get(18));
						subset.get(j1).set(18, subset.get(j1).get(18) + connection.get(c).score);

						subset.remove(j2);

					} else {
						subset.get(j1).set(cocoPairs1, (float) connection.get(c).cid2);
						subset.get(j1).set(19, subset.get(j1).get(19) + 1);
						subset.get(j1).set(18, subset.get(j1).get(18) + peak_infos_line.get(connection.get(c).cid2).score
								+ connection.get(c).score);
					}
				} else if (joint_count == 0 && k < 17) {
					Vector<Float> row = new Vector<Float>(20);
					for (int j = 0; j < 20; j++) {
						row.add(-1f);
					}

					row.set(cocoPairs0, (float) connection.get(c).cid1);
					row.set(cocoPairs1, (float) connection.get(c).cid2);
					row.set(19, 2f);

					row.set(18, peak_infos_line.get(connection.get(c).cid1).score
							+ peak_infos_line.get(connection.get(c).cid2).score + connection.get(c).score);
					subset.add(row);
				}
			}
		}


		// Runs backward so removing row i does not shift rows still to be checked; it drops rows
		// with fewer than 4 parts or an average score below 0.3.
		for (int i = subset.size()-1; i >= 0; i--) {

			if (subset.get(i).get(19) < THRESH_PART_CNT
					|| subset.get(i).get(18) / subset.get(i).get(19) < THRESH_HUMAN_SCORE) {
				subset.remove(i);
			}
		}
		return 0;
	}


	public int get_num_humans() {
		return subset.size();
	}


	public int get_part_cid(int person_id, int part_id) {
		// Returns -1 when that part was not found for the person.
		return subset.get(person_id).get(part_id).intValue();

	}


	public float get_score(int person_id) {
		// The average score per part: slot 18 divided by the part count in slot 19.
		return subset.get(person_id).get(18) / subset.get(person_id).get(19);
	}


	public int get_part_x(int cid) {
		return peak_infos_line.get(cid).x;
	}
	public int get_part_y(int cid) {
		return peak_infos_line.get(cid).y;
	}
	public float get_part_score(int cid) {
		return peak_infos_line.get(cid).score;
	}
}
