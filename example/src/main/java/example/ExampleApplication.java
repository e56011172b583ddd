/*
 * Command-line demo of the resolver: on startup it saves one Person per program argument through
 * the resolved wrapper and prints the saved entities and the count from the generated getter. It
 * then filters by the first argument's name, fetches the first page of two, and looks up id -1 to
 * print the resolver's error code and message. The calls run in order on one wrapper obtained
 * once, so later queries see the earlier saves.
 */
package example;

import java.util.Arrays;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;

import ru.brirera.resolver.RepoResolver;
import ru.brirera.resolver.RepositoryWrapper;
import ru.brirera.resolver.ResolverException;

/**
 * Scanning ru.brirera.resolver as well as example lets beans declared in that package be created
 * next to the application's own.
 */
@SpringBootApplication(scanBasePackages = {"example", "ru.brirera.resolver"})
public class ExampleApplication {
  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  @Bean
  CommandLineRunner run(RepoResolver repoResolver) {
    return args -> {
      RepositoryWrapper<Person, Long> people = repoResolver.resolve(Person.class);
      people.saveAll(Arrays.stream(args).map(Person::new).toList()).forEach(p -> System.out.println("saved " + p));
      System.out.println("count " + repoResolver.getPersonRepository().count());

      // Guards args[0]; with no arguments only paging and the failing lookup run.
      if (args.length > 0) {
        Specification<Person> named = (root, query, cb) -> cb.equal(root.get("name"), args[0]);
        System.out.println("named " + args[0] + ": " + people.findAll(named));
      }
      // A null specification applies no filter, so with three arguments this page holds 2 people
      // out of a total of 3.
      Page<Person> page = people.findAll(null, PageRequest.of(0, 2));
      System.out.println("page of " + page.getNumberOfElements() + " of " + page.getTotalElements() + ": " + page.getContent());

      try {
        // No person saved here has id -1, so the lookup is expected to throw and be reported
        // below.
        people.findById(-1L);
      } catch (ResolverException e) {
        System.out.println(e.getErrorCode() + " " + e.getMessage());
      }
    };
  }
}
