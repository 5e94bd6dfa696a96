package kd.bos.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the host's print business service: the template images saved for print
 * templates (in memory), the domain model they make up, and a formula check.
 */
public class BosPrintBusinessService {

    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, Map<String, Object>> files = new ConcurrentHashMap<>();

    /** Keeps a template image's url, name and template and answers its id. */
    public long saveFile(Map<String, Object> param) {
        long id = ids.incrementAndGet();
        files.put(id, new HashMap<>(param));
        return id;
    }

    /** The image's url and file name, or an empty map for an unknown id. */
    public Map<String, Object> getFileInfo(Long rcId) {
        Map<String, Object> file = files.get(rcId);
        return file == null ? new HashMap<>() : new HashMap<>(file);
    }

    /** The templates held and the images each uses, as JSON. */
    public String getDomainModel() {
        Map<String, List<Object>> model = new HashMap<>();
        files.forEach((id, file) -> model.computeIfAbsent(String.valueOf(file.get("printtplid")), k -> new ArrayList<>())
                .add(Map.of("rcId", id, "fileName", String.valueOf(file.get("fileName")))));
        return JSON.toJSONString(model);
    }

    public Map<String, Object> validatePrintFormula(List<Object> formulaData) {
        return validatePrintFormula(formulaData, null);
    }

    /** Each formula must be non-blank with balanced brackets and quotes; the bad ones are listed. */
    public Map<String, Object> validatePrintFormula(List<Object> formulaData, String dataSource) {
        List<Object> errors = new ArrayList<>();
        for (Object formula : formulaData) {
            String text = formula instanceof Map ? String.valueOf(((Map<?, ?>) formula).get("formula")) : String.valueOf(formula);
            if (!balanced(text)) {
                errors.add(formula);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", errors.isEmpty());
        result.put("errors", errors);
        result.put("dataSource", dataSource);
        return result;
    }

    private static boolean balanced(String text) {
        if (text == null || text.trim().isEmpty() || "null".equals(text)) {
            return false;
        }
        int depth = 0;
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth < 0) {
                return false;
            }
        }
        return depth == 0 && !quoted;
    }
}
