/*
 * A loaded assist-dimension mapping: the business assist keys it combines with their position in
 * the mapping (bizAssistIndexMap), and its data rows: business values in that order -> ledger value id.
 */
package kd.fi.frm.mservice.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;

public class AssistMappingModel {
    private List<Tuple<String, Integer>> bizAssistIndexMap = new ArrayList<>();
    private List<Tuple<String[], Long>> mappingData = new ArrayList<>();

    public List<Tuple<String, Integer>> getBizAssistIndexMap() { return bizAssistIndexMap; }
    public List<Tuple<String[], Long>> getMappingData() { return mappingData; }
}
