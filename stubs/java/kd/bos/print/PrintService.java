package kd.bos.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's print server, which commands printers: it keeps the registered print
 * services, their printers and configs, their jobs and the print counts in memory.
 */
public class PrintService {

    private final Map<String, Map<String, Object>> services = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> jobs = new ConcurrentHashMap<>();
    private final Map<String, Integer> printCounts = new ConcurrentHashMap<>();

    /** Registers a service under its id (a fresh one when none is given) and answers that id. */
    public String registerService(String accountId, String serviceId, String serviceName) {
        String id = serviceId == null || serviceId.isEmpty() ? UUID.randomUUID().toString() : serviceId;
        Map<String, Object> service = new HashMap<>();
        service.put("accountId", accountId);
        service.put("serviceName", serviceName);
        services.put(id, service);
        return id;
    }

    /**
     * Queues a job for a registered service of that account, as the platform's print function does when a bill is
     * printed to it; answers the new job's id. The job waits until its print client updates its status.
     */
    public String addPrintJob(String accountId, String serviceId, String printerName, String fileUrl) {
        if (serviceOf(accountId, serviceId) == null) {
            throw new IllegalArgumentException("no print service " + serviceId + " in account " + accountId);
        }
        String id = UUID.randomUUID().toString();
        Map<String, Object> job = new ConcurrentHashMap<>();
        job.put("jobId", id);
        job.put("accountId", accountId);
        job.put("serviceId", serviceId);
        job.put("printerName", printerName);
        job.put("fileUrl", fileUrl);
        job.put("status", "waiting");
        jobs.put(id, job);
        return id;
    }

    /** The jobs the print server holds for the service of that account. */
    public List<Map<String, Object>> getPrintJobs(String accountId, String serviceId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> job : jobs.values()) {
            if (String.valueOf(job.get("serviceId")).equals(serviceId)
                    && String.valueOf(job.get("accountId")).equals(accountId)) {
                result.add(job);
            }
        }
        return result;
    }

    public boolean updateStatus(String jobId, String status) {
        Map<String, Object> job = jobs.get(String.valueOf(jobId));
        if (job == null) {
            return false;
        }
        job.put("status", status);
        return true;
    }

    /** Counts one more print of the bill; a bill without id or form cannot be counted. */
    public boolean UpdatePrintCount(String pkId, String formId, String billTypeId) {
        if (pkId == null || pkId.isEmpty() || formId == null || formId.isEmpty()) {
            return false;
        }
        printCounts.merge(formId + "/" + pkId, 1, Integer::sum);
        return true;
    }

    public boolean syncPrinter(String serviceId, Map<String, String> printers) {
        Map<String, Object> service = services.get(String.valueOf(serviceId));
        if (service == null) {
            return false;
        }
        service.put("printers", printers);
        return true;
    }

    public boolean syncConfig(String accountId, String serviceId, Map<String, String> printers) {
        Map<String, Object> service = serviceOf(accountId, serviceId);
        if (service == null) {
            return false;
        }
        service.put("config", printers);
        return true;
    }

    /** The registered service of that id, when it belongs to that account. */
    private Map<String, Object> serviceOf(String accountId, String serviceId) {
        Map<String, Object> service = services.get(String.valueOf(serviceId));
        return service != null && String.valueOf(service.get("accountId")).equals(accountId) ? service : null;
    }
}
