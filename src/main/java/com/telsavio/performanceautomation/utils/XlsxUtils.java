/*
 * Reads performance-test definitions from Excel workbooks with Apache POI and appends run results
 * to an Excel report. readControllerScript turns each row of a controller workbook's Scenarios
 * sheet into a Simple or Scripted flow that points at its own script workbook.
 * initializeSimpleFlow or initializeScriptedFlow then fill that flow from the script's Data,
 * Scenario and, for scripted flows, Element sheets. Every sheet reader takes the sheet's first row
 * as column headers and turns each later row into header-keyed values through toMap and toObject.
 * writeSimpleReport reopens an existing file that already has a Report sheet, such as one made by
 * writeEmptyReport, and adds rows to it.
 */
package com.telsavio.performanceautomation.utils;

import com.telsavio.performanceautomation.model.AbstractFlow;
import com.telsavio.performanceautomation.model.Browser;
import com.telsavio.performanceautomation.model.BrowserMode;
import com.telsavio.performanceautomation.model.CacheMode;
import com.telsavio.performanceautomation.model.FlowType;
import com.telsavio.performanceautomation.model.SelectionType;
import com.telsavio.performanceautomation.model.report.Report;
import com.telsavio.performanceautomation.model.scriptedflow.ElementSelector;
import com.telsavio.performanceautomation.model.scriptedflow.OnFailureAction;
import com.telsavio.performanceautomation.model.scriptedflow.ScriptedFlow;
import com.telsavio.performanceautomation.model.scriptedflow.ScriptedFlowStep;
import com.telsavio.performanceautomation.model.simpleflow.SimpleFlow;
import com.telsavio.performanceautomation.model.simpleflow.SimpleFlowStep;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XlsxUtils {

  private static final Logger log = LoggerFactory.getLogger(XlsxUtils.class);
  /**
   * Written into a report cell in place of any metric whose getter returns null, so a missing
   * value shows as -1.
   */
  public static final double INVALID_VALUE = -1;

  private static final String SCENARIOS_SHEET = "Scenarios";
  private static final String SCENARIO_SHEET = "Scenario";
  private static final String DATA_SHEET = "Data";
  private static final String ELEMENT_SHEET = "Element";

  private XlsxUtils() {
  }

  /**
   * Returns only enabled flows, in sheet row order. Rows that give no flow are logged and skipped:
   * blank rows, rows without a FlowScriptFile, and rows whose FlowType is neither Simple nor
   * Scripted. The flows come back with no steps; their script workbooks are read later by the
   * initialize methods.
   */
  public static List<AbstractFlow<?>> readControllerScript(File controllerXlsFile)
      throws IOException {
    List<AbstractFlow<?>> flows = new ArrayList<>();
    try (InputStream inputStream = Files.newInputStream(controllerXlsFile.toPath())) {
      XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
      XSSFSheet sheet = workbook.getSheet(SCENARIOS_SHEET);

      Row headerRow = sheet.getRow(sheet.getFirstRowNum());
      for (int i = sheet.getFirstRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
        AbstractFlow<?> flow = readFlow(headerRow, sheet.getRow(i), controllerXlsFile);
        if (flow != null && flow.isEnabled()) {
          flows.add(flow);
        } else {
          log.info("Skipping flow {}", flow);
        }
      }
    }
    return flows;
  }

  /**
   * Needs the flow's script file to be set, as readFlow does, and the workbook to have both a Data
   * and a Scenario sheet.
   */
  public static void initializeSimpleFlow(SimpleFlow simpleFlow) throws IOException {
    try (InputStream inputStream = Files.newInputStream(simpleFlow.getFlowScriptFile().toPath())) {
      XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
      simpleFlow.setData(readDataSheet(workbook));
      simpleFlow.setSteps(readSimpleFlowSteps(workbook, simpleFlow));
    }
  }

  /**
   * Needs the script workbook to have Data, Scenario and Element sheets; the steps keep element
   * names as keys, resolved through the map set last.
   */
  public static void initializeScriptedFlow(ScriptedFlow scriptedFlow) throws IOException {
    try (InputStream inputStream = Files
        .newInputStream(scriptedFlow.getFlowScriptFile().toPath())) {
      XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
      scriptedFlow.setData(readDataSheet(workbook));
      scriptedFlow.setSteps(readScriptedFlowSteps(workbook, scriptedFlow));
      scriptedFlow.setElements(readElements(workbook));
    }
  }

  /**
   * Overwrites any existing file at that path with a workbook holding one empty Report sheet,
   * which is the layout writeSimpleReport expects.
   */
  public static void writeEmptyReport(File reportFile) throws IOException {
    XSSFWorkbook workbook = new XSSFWorkbook();
    workbook.createSheet("Report");
    try (OutputStream outputStream = Files.newOutputStream(reportFile.toPath())) {
      workbook.write(outputStream);
    }
  }

  /**
   * Loads the whole workbook into memory, closes the input stream, adds rows, then writes the
   * workbook back over the same file.
   */
  public static void writeSimpleReport(List<Report> reports, File reportFile) throws IOException {
    XSSFWorkbook workbook;
    try (var inputStream = Files.newInputStream(reportFile.toPath())) {
      workbook = new XSSFWorkbook(inputStream);
    }
    Sheet sheet = workbook.getSheet("Report");
    int row = sheet.getLastRowNum();
    // A last row index of 0 is read as a new report: the header goes in row 0 and data starts at
    // row 1. Otherwise writing starts just after the last row, so a last row index of 5 puts the
    // first report at row 6.
    if (row == 0) {
      int col = 0;
      Row rowHead = sheet.createRow(row++);
      rowHead.createCell(col++).setCellValue("Runid");
      rowHead.createCell(col++).setCellValue("Executionid");
      rowHead.createCell(col++).setCellValue("TransactionName");
      rowHead.createCell(col++).setCellValue("URL");
      rowHead.createCell(col++).setCellValue("URLStringCheck Present");
      rowHead.createCell(col++).setCellValue("Error Message");
      rowHead.createCell(col++).setCellValue("HttpStatus");
      rowHead.createCell(col++).setCellValue("Status");
      rowHead.createCell(col++).setCellValue("Time");
      rowHead.createCell(col++).setCellValue("LightHouse - FirstContentfulPaint");
      rowHead.createCell(col++).setCellValue("LightHouse - TimeToInteractive");
      rowHead.createCell(col++).setCellValue("LightHouse - LargestContentfulPaint");
      rowHead.createCell(col++).setCellValue("LightHouse - TotalBlockingTime");
      rowHead.createCell(col++).setCellValue("LightHouse - CumulativeLayoutShift");
      rowHead.createCell(col++).setCellValue("LightHouse - SpeedIndex");
      rowHead.createCell(col++).setCellValue("LightHouse - PerformanceScore");
      rowHead.createCell(col++).setCellValue("LightHouse - Report URL");
      rowHead.createCell(col++).setCellValue("WebVitals - TimeToFirstByte");
      rowHead.createCell(col++).setCellValue("WebVitals - FullLoadTime");
      rowHead.createCell(col++).setCellValue("IterationId");
      // col is 20 after IterationId at column 19, so this empty cell lands at column 21 and column
      // 20 stays unset; data rows follow the same layout.
      rowHead.createCell(col + 1).setCellValue("");
    } else {
      row++;
    }

    for (var rep : reports) {
      Row dataRow = sheet.createRow(row++);
      int col = 0;
      dataRow.createCell(col++).setCellValue(rep.getRunid());
      dataRow.createCell(col++).setCellValue(rep.getExecutionid());
      dataRow.createCell(col++).setCellValue(rep.getTransactionName());
      dataRow.createCell(col++).setCellValue(rep.getUrl());
      dataRow.createCell(col++).setCellValue(rep.isUrlStringCheckPresent());
      dataRow.createCell(col++).setCellValue(rep.getErrorMessage());
      dataRow.createCell(col++).setCellValue(rep.getHttpStatus());
      dataRow.createCell(col++).setCellValue(rep.getStatus().toString());
      dataRow.createCell(col++).setCellValue(rep.getTime());
      // Each map step yields an empty Optional when the getter returns null, so a null metric
      // becomes INVALID_VALUE and a null report URL becomes "NA".
      var opRep = Optional.ofNullable(rep);
      dataRow.createCell(col++).setCellValue(opRep.map(Report::getFCP).orElse(INVALID_VALUE));
      dataRow.createCell(col++).setCellValue(opRep.map(Report::getTTI).orElse(INVALID_VALUE));
      dataRow.createCell(col++).setCellValue(opRep.map(Report::getLCP).orElse(INVALID_VALUE));
      dataRow.createCell(col++).setCellValue(opRep.map(Report::getTBT).orElse(INVALID_VALUE));
      dataRow.createCell(col++).setCellValue(opRep.map(Report::getCLS).orElse(INVALID_VALUE));
      dataRow.createCell(col++).setCellValue(opRep.map(Report::getSI).orElse(INVALID_VALUE));
      dataRow.createCell(col++).setCellValue(opRep.map(Report::getPerformance).orElse(INVALID_VALUE));
      dataRow.createCell(col++).setCellValue(opRep.map(Report::getLHurl).orElse("NA"));
      dataRow.createCell(col++).setCellValue(opRep.map(Report::getTTFB).orElse(INVALID_VALUE));
      dataRow.createCell(col++).setCellValue(opRep.map(Report::getFullLoad).orElse(INVALID_VALUE));
      dataRow.createCell(col++).setCellValue(rep.getIterationId());
      dataRow.createCell(col + 1).setCellValue("");
    }

    try (OutputStream outputStream = Files.newOutputStream(reportFile.toPath())) {
      workbook.write(outputStream);
    }
  }

  /**
   * Builds a map from each header to all non-blank values in its column, in row order. A numeric
   * cell is stored through toString, so 5 becomes "5.0".
   */
  private static Map<String, List<String>> readDataSheet(Workbook workbook) {
    Sheet sheet = workbook.getSheet(DATA_SHEET);
    Map<String, List<String>> data = new HashMap<>();
    Row headerRow = sheet.getRow(sheet.getFirstRowNum());
    for (int i = sheet.getFirstRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
      Row valuesRow = sheet.getRow(i);
      // A row that was never created (an empty row between values) is skipped.
      if (valuesRow == null) {
        continue;
      }
      for (int j = valuesRow.getFirstCellNum(); j < valuesRow.getLastCellNum(); j++) {
        Object value = null;
        // A cell that toObject cannot convert is treated as blank and skipped, not reported.
        try {
          value = toObject(valuesRow.getCell(j));
        } catch (Exception e) {
        }
        if (value != null) {
          String strValue = value.toString();
          // Values that are only whitespace are dropped, so a column with no real values gets no
          // key at all.
          if (!strValue.trim().isEmpty()) {
            String key = headerRow.getCell(j).getStringCellValue();
            data.computeIfAbsent(key, k -> new ArrayList<>()).add(strValue);
          }
        }
      }
    }
    return data;
  }

  private static List<SimpleFlowStep> readSimpleFlowSteps(Workbook workbook, SimpleFlow flow) {
    Sheet sheet = workbook.getSheet(SCENARIO_SHEET);
    List<SimpleFlowStep> steps = new ArrayList<>();
    Row headerRow = sheet.getRow(sheet.getFirstRowNum());
    for (int i = sheet.getFirstRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
      Row valuesRow = sheet.getRow(i);
      Map<String, Object> values = toMap(headerRow, valuesRow);

      if (!values.isEmpty()) {
        SimpleFlowStep step = new SimpleFlowStep(flow);
        // The step number is parsed as a double and truncated, so a cell holding 3 (read as 3.0)
        // gives step 3.
        step.setStepNumber((int) Double.parseDouble(values.get("Steps").toString()));
        step.setDescription((String) values.get("Description"));
        step.setTransaction((String) values.get("Transaction"));
        step.setSelectionType(SelectionType.valueOf((String) values.get("Selection Type")));
        step.setDataKey((String) values.get("Data"));
        step.setUrlStringCheck((String) values.get("URLStringCheck"));
        // Lighthouse runs only when the cell says yes, in any letter case; blank or any other text
        // turns it off.
        step.setLighthouse("yes".equalsIgnoreCase((String) values.get("Lighthouse")));
        steps.add(step);
      }
    }
    return steps;
  }

  /**
   * Groups consecutive Scenario rows into steps, each row adding one action to the current step.
   * For example, rows with Steps 1, blank and 2 give step 1 with two actions and step 2 with one.
   */
  private static List<ScriptedFlowStep> readScriptedFlowSteps(Workbook workbook,
      ScriptedFlow flow) {
    Sheet sheet = workbook.getSheet(SCENARIO_SHEET);
    List<ScriptedFlowStep> steps = new ArrayList<>();
    ScriptedFlowStep curStep = null;
    Row headerRow = sheet.getRow(sheet.getFirstRowNum());
    for (int i = sheet.getFirstRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
      Row valuesRow = sheet.getRow(i);
      Map<String, Object> values = toMap(headerRow, valuesRow);

      if (!values.isEmpty()) {
        Object stepNumber = values.get("Steps");
        // A new step starts on the first non-blank row, or when the Steps cell is present and
        // differs from the current step number. A blank Steps cell, or a repeat of the current
        // number, adds the row to the current step.
        if (curStep == null
            || (stepNumber != null
                && curStep.getStepNumber() != (int) Double.parseDouble(stepNumber.toString()))) {
          if (curStep != null) {
            steps.add(curStep);
          }
          curStep = new ScriptedFlowStep(flow);
          curStep.setStepNumber((int) Double.parseDouble(stepNumber.toString()));
          curStep.setDescription((String) values.get("Description"));
          curStep.setTransaction((String) values.get("Transaction"));
        }
        String actionName = (String) values.get("Action");
        SelectionType selectionType =
            values.get("Selection Type") == null
                ? null
                : SelectionType.valueOf((String) values.get("Selection Type"));
        String elementKey = (String) values.get("Element");
        String dataKey = (String) values.get("Data");
        String failureAction = (String) values.get("InCaseOfFailure");
        Object timeout = values.get("Timeout");
        // A blank Timeout becomes -1; a cell such as 30 (read as 30.0) becomes 30.
        long timeoutValue = timeout == null ? -1 : (long) Double.parseDouble(timeout.toString());
        curStep.addAction(
            curStep.new Action(
                actionName,
                selectionType,
                elementKey,
                dataKey,
                failureAction == null ? null : OnFailureAction.valueOf(failureAction),
                timeoutValue));
      }
    }

    // The last open step is only added here, because steps are otherwise added only when the next
    // one starts.
    if (curStep != null) {
      steps.add(curStep);
    }

    return steps;
  }

  /**
   * Maps each element name to its locator; if a name appears twice, the later row's locator
   * replaces the earlier one.
   */
  private static Map<String, ElementSelector> readElements(Workbook workbook) {
    Sheet sheet = workbook.getSheet(ELEMENT_SHEET);
    Map<String, ElementSelector> elements = new HashMap<>();
    Row headerRow = sheet.getRow(sheet.getFirstRowNum());
    for (int i = sheet.getFirstRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
      Row valueRow = sheet.getRow(i);
      Map<String, Object> values = toMap(headerRow, valueRow);
      if (!values.isEmpty()) {
        String elementName = (String) values.get("Element");
        String locator = (String) values.get("Locator");
        elements.put(elementName, new ElementSelector(locator));
      }
    }
    return elements;
  }

  /**
   * Returns null for a blank row, a row without FlowScriptFile, or a flow type other than Simple
   * or Scripted.
   */
  private static AbstractFlow<?> readFlow(Row headerRow, Row valuesRow, File controllerXlsFile) {
    Map<String, Object> values = toMap(headerRow, valuesRow);
    if (!values.isEmpty()) {
      String flowScriptFile = (String) values.get("FlowScriptFile");
      FlowType flowType = FlowType.valueOf((String) values.get("FlowType"));
      if (flowScriptFile != null) {
        AbstractFlow<?> flow = null;
        if (flowType == FlowType.Simple) {
          flow = new SimpleFlow();
        } else if (flowType == FlowType.Scripted) {
          flow = new ScriptedFlow();
        }
        if (flow != null) {
          flow.setApplication((String) values.get("Application"));
          flow.setLocation((String) values.get("Location"));
          flow.setName((String) values.get("FlowName"));
          flow.setType(flowType);
          flow.setBrowser(Browser.valueOf((String) values.get("Browser")));
          flow.setBrowserMode(BrowserMode.valueOf((String) values.get("Mode")));
          // The flow is enabled only when Switch is "on", in any letter case.
          flow.setEnabled("on".equalsIgnoreCase((String) values.get("Switch")));
          flow.setCacheMode(CacheMode.valueOf((String) values.get("Cache")));
          // Time is read as whole minutes, so 2.9 is truncated to a two-minute limit.
          flow.setTimeLimit(
              Duration.ofMinutes((int) Double.parseDouble(values.get("Time").toString())));
          flow.setDebug("yes".equalsIgnoreCase((String) values.get("Debug")));
          // The script path is resolved against the controller file's folder, so "login.xlsx" next
          // to /runs/controller.xlsx gives /runs/login.xlsx; an absolute path is kept as it is.
          flow.setFlowScriptFile(
              controllerXlsFile.toPath().toAbsolutePath().getParent().resolve(flowScriptFile).toFile());
          return flow;
        }
      }
    }
    return null;
  }

  /**
   * Maps header text to cell value for one row. Blank cells and empty strings are left out, so an
   * all-blank row, or one that was never created, gives an empty map, which every caller treats as
   * a row to skip. If two header cells have the same text, the later column wins.
   */
  private static Map<String, Object> toMap(Row headerRow, Row valuesRow) {
    // Returns a new mutable map on each call, so callers may read it freely.
    Map<String, Object> values = new HashMap<>();
    if (valuesRow == null) {
      return values;
    }
    for (int j = valuesRow.getFirstCellNum(); j < valuesRow.getLastCellNum(); j++) {
      // The header cell at the same index must exist for every non-blank value, because its text
      // becomes the key.
      Object value = valuesRow.getCell(j) == null ? null : toObject(valuesRow.getCell(j));
      if (value != null && !value.equals("")) {
        values.put(headerRow.getCell(j).getStringCellValue(), value);
      }
    }
    return values;
  }

  /**
   * Returns a Double, String or Boolean, or null for a blank cell, an error cell, or a formula
   * that evaluates to none of the three. A new evaluator is made on each call.
   */
  private static Object toObject(Cell cell) {
    Object value;
    FormulaEvaluator formulaEvaluator =
        cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
    // For a formula cell this evaluates it, stores the result in the cell and returns the result's
    // type, so the value read below is the computed one. For any other cell it returns -1, which
    // falls through to the cell's own type.
    switch (formulaEvaluator.evaluateFormulaCell(cell)) {
      case Cell.CELL_TYPE_NUMERIC:
        value = cell.getNumericCellValue();
        break;
      case Cell.CELL_TYPE_STRING:
        value = cell.getStringCellValue();
        break;
      case Cell.CELL_TYPE_BOOLEAN:
        value = cell.getBooleanCellValue();
        break;
      default:
        switch (cell.getCellType()) {
          case Cell.CELL_TYPE_NUMERIC:
            value = cell.getNumericCellValue();
            break;
          case Cell.CELL_TYPE_STRING:
            value = cell.getStringCellValue();
            break;
          case Cell.CELL_TYPE_BOOLEAN:
            value = cell.getBooleanCellValue();
            break;
          default: // blank, formula or error
            value = null;
            break;
        }
    }
    return value;
  }
}
