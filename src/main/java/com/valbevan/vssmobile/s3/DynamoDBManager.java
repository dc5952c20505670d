/*
 * Static helpers for an alarm table in DynamoDB, using the client from MainActivity.clientManager
 * and the table name from PropertyLoader. The scan methods filter items on devicesn and alarmtime,
 * while the query methods use them as key conditions and return the newest items first. Every list
 * method fetches at most 5 items per call and passes lastKeyEvaluated as the ExclusiveStartKey. To
 * get the next page, a caller passes the previous result's LastEvaluatedKey; null starts from the
 * beginning. On an AmazonServiceException the list methods clear the clients and return null;
 * deleteItem catches nothing.
 */
package com.valbevan.vssmobile.s3;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.valbevan.vssmobile.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamoDBManager {

  /**
   * Retrieves the table status of the available DynamoDB table. The result
   * may be empty. If the table is missing or the service call fails, an empty
   * string is returned; on a service failure the clients are cleared as well.
   * @return The table status of the available DynamoDB table.
   */
  public static String getTableStatus() {
    String tableStatus;
    
    try {
    	
      // The client is fetched fresh on each call, so one that was cleared after an earlier failure
      // is not reused here.
      final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();
      DescribeTableRequest request = new DescribeTableRequest().withTableName(PropertyLoader.getInstance().getTableName());
      DescribeTableResult result = ddb.describeTable(request);
      tableStatus = result.getTable().getTableStatus();
      if (tableStatus == null) {
    	  tableStatus = "";
      }
      return tableStatus;
    } catch (ResourceNotFoundException e) {
      // This catch must come before AmazonServiceException, its superclass, or Java would reject
      // it as unreachable; a missing table therefore keeps the clients.
      return "";
    } catch (AmazonServiceException e) {
      MainActivity.clientManager.clearClients();
      return "";
    }
  }

  /**
   * Scans up to 5 items of the given device within the given time range.
   * @param lastKeyEvaluated Use for pagination, indicate the last item of the current page
   * @return the scan result, or null if the request failed
   */
  public static ScanResult getListWithTime(String devicesn,String beginTime, String endTime,Map<String, AttributeValue> lastKeyEvaluated) {
	  final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();	
      ScanRequest request = new ScanRequest();  
      request.setTableName(PropertyLoader.getInstance().getTableName());
      // BETWEEN is inclusive and compares strings, so beginTime and endTime must use the same text
      // format as the stored alarmtime values.
      Condition condition = new Condition()
      .withComparisonOperator(ComparisonOperator.BETWEEN)
      .withAttributeValueList(new AttributeValue().withS(beginTime), new AttributeValue().withS(endTime));
      
      Condition deviceCondition = new Condition()
      .withComparisonOperator(ComparisonOperator.EQ)
      .withAttributeValueList(new AttributeValue().withS(devicesn));
      
      Map<String, Condition> comparisonFilter = new HashMap<String, Condition>();
      comparisonFilter.put("alarmtime", condition);
      comparisonFilter.put("devicesn", deviceCondition);
      
      // Scan filters are applied after items are read, so the limit of 5 caps the items examined
      // rather than the matches; a page can hold fewer than 5, even none, while LastEvaluatedKey
      // is still set.
      request.setScanFilter(comparisonFilter);

      request.withLimit(5);
      request.withExclusiveStartKey(lastKeyEvaluated);
      
      ScanResult result;
      
      try {      
    	  result =  ddb.scan(request);
      } catch (AmazonServiceException e) {
		MainActivity.clientManager.clearClients();
        result =  null;
      }
	  
	  return result;
  }
  
  /**
   * Scans up to 5 items of the given devices.
   * @return the scan result, or null if the request failed
   */
  public static ScanResult getList(Map<String, AttributeValue> lastKeyEvaluated,List<String> listP2P) { 
	  final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();	             
      
      //过滤条件
      Condition deviceCondition = new Condition();
      // Each device id becomes one string value of the IN condition, in list order.
      List<AttributeValue> list = new ArrayList<AttributeValue>();
      for(int i = 0; i < listP2P.size(); i++){
    	  AttributeValue value = new AttributeValue();
    	  value.withS(listP2P.get(i));
    	  list.add(value);
      }
      deviceCondition.withComparisonOperator(ComparisonOperator.IN)
      .withAttributeValueList(list);
      
      Map<String, Condition> comparisonFilter = new HashMap<String, Condition>();
      comparisonFilter.put("devicesn", deviceCondition);
      
      ScanRequest request = new ScanRequest();
      request.withTableName(PropertyLoader.getInstance().getTableName());
      request.setScanFilter(comparisonFilter);
      request.withLimit(5);
      request.withExclusiveStartKey(lastKeyEvaluated);
      
      ScanResult result = null;
      
      try {
    	  result = ddb.scan(request);
	     } catch (AmazonServiceException ex) {
	    	 MainActivity.clientManager.clearClients();     
	    	 ex.printStackTrace();
	     }
	  
	  return result;
  }
  
  /**
   * 
   * @param alarmtime arg for primary key
   * @param devicesn arg for primary key
   */
  public static DeleteItemResult deleteItem(String alarmtime, String devicesn) {
    final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();
    
    // Both alarmtime and devicesn are given, as the delete needs the item's full primary key.
    HashMap<String, AttributeValue> keyEntry = new HashMap<String, AttributeValue>();
    keyEntry.put("alarmtime", new AttributeValue().withS(alarmtime));
    keyEntry.put("devicesn", new AttributeValue().withS(devicesn));
    
    DeleteItemRequest request = new DeleteItemRequest()
              .withTableName(PropertyLoader.getInstance().getTableName())
              .withKey(keyEntry);

    // Service exceptions propagate to the caller here, unlike in the list methods.
    return ddb.deleteItem(request);
  }
  
  /**
   * get list by device
   * @return the query result, or null if the request failed
   */
  public static QueryResult getListByDevice(Map<String, AttributeValue> lastKeyEvaluated, String devicesn) { 
	  final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();	             
      
      //过滤条件
      Condition deviceCondition = new Condition();
      deviceCondition.withComparisonOperator(ComparisonOperator.EQ)
      .withAttributeValueList(new AttributeValue().withS(devicesn));
      
      Map<String, Condition> comparisonFilter = new HashMap<String, Condition>();
      comparisonFilter.put("devicesn", deviceCondition);
      
      QueryRequest request = new QueryRequest();
      request.withTableName(PropertyLoader.getInstance().getTableName());
      // Used as key conditions, so devicesn must be the table's key attribute and only that
      // device's items are read, with no full-table scan.
      request.withKeyConditions(comparisonFilter);
      // Descending order on the sort key returns the most recent alarms first.
      request.setScanIndexForward(false);
      request.withLimit(5);
      request.withExclusiveStartKey(lastKeyEvaluated);
      
      QueryResult result = null;
      
      try {
    	  result = ddb.query(request);
	     } catch (AmazonServiceException ex) {
	    	 MainActivity.clientManager.clearClients();
	    	 ex.printStackTrace();
	     }
	  
	  return result;
  }
  
  /**
   * get list with time by device
   * @return the query result, or null if the request failed
   */
  public static QueryResult getListWithTimeByDevice(String devicesn, String beginTime, String endTime, Map<String, AttributeValue> lastKeyEvaluated) {
	  final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();	             
	  QueryRequest request = new QueryRequest();  
      request.setTableName(PropertyLoader.getInstance().getTableName());
      
      Condition condition = new Condition()
      .withComparisonOperator(ComparisonOperator.BETWEEN)
      .withAttributeValueList(new AttributeValue().withS(beginTime), new AttributeValue().withS(endTime));
       
      Condition deviceCondition = new Condition()
      .withComparisonOperator(ComparisonOperator.EQ)
      .withAttributeValueList(new AttributeValue().withS(devicesn));
      
      Map<String, Condition> comparisonFilter = new HashMap<String, Condition>();
      // Here alarmtime is a key condition on the sort key, so the time range narrows the items
      // read rather than filtering them afterward.
      comparisonFilter.put("alarmtime", condition);
      comparisonFilter.put("devicesn", deviceCondition);
      
      request.withKeyConditions(comparisonFilter);
      // Results come newest first, as in getListByDevice, so pages move backward through the time
      // range.
      request.setScanIndexForward(false);
      request.withLimit(5);
      request.withExclusiveStartKey(lastKeyEvaluated);
      
      QueryResult result = null;
      
      try {
    	  result = ddb.query(request);
	     } catch (AmazonServiceException ex) {
	    	 MainActivity.clientManager.clearClients(); 
	    	 ex.printStackTrace();
	     }
	  
	  return result;
  }
}
