/*
 * Connects with the given credentials, prints every project, starts a transaction on one project
 * and loads the model file for one generator. For each target the load lists, it sends the
 * existing file's text as old content, writes the fetched content under the output folder and
 * prints the status. A NotModifiedException leaves the file untouched. reset runs last, but only
 * if no other exception escapes first.
 */
import com.vd.cc.client.rest.CloudConnector;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationRequest;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.NotModifiedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * A caller of CloudConnector: generates a model's targets into a folder.
 * Arguments: base URI, user, password, project id, generator id, model file, output folder.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		CloudConnector connector = new CloudConnector(URI.create(args[0]), 5000, 30000,
				new UsernamePasswordCredentials(args[1], args[2]));
		Long projectId = Long.valueOf(args[3]);
		Long generatorId = Long.valueOf(args[4]);
		for (ProjectList.Project project : connector.getProjects().project) {
			System.out.println("project " + project.id + ": " + project.name);
		}
		connector.startTransaction(projectId);
		LoadResultList targets;
		try (InputStream model = new FileInputStream(args[5])) {
			targets = connector.load(projectId, generatorId, model);
		}
		for (LoadResultList.LoadResult result : targets.loadResult) {
			URI target = URI.create(result.target);
			File file = new File(args[6], result.target);
			// The resource is null when the file is absent, and try-with-resources skips closing a
			// null resource.
			try (InputStream oldContent = file.exists() ? new FileInputStream(file) : null) {
				TransformationResult transformed = connector.transform(projectId, generatorId, target,
						new TransformationRequest(), oldContent);
				// Targets may lie in subfolders: src/A.java needs output/src to exist.
				file.getParentFile().mkdirs();
				try (InputStream content = connector.getTargetContent(projectId, generatorId, target)) {
					// REPLACE_EXISTING is needed because the file may already exist; without it
					// copy throws FileAlreadyExistsException.
					Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				System.out.println(transformed.status + ": " + file);
			} catch (NotModifiedException e) {
				System.out.println("unchanged: " + result.target + " at " + e.getLocation());
			}
		}
		connector.reset();
	}
}
