/*
 * Annotation processor that collects the interfaces annotated with `@Resolve` and uses JavaPoet to
 * write a Spring component, `RepoResolver`, in package `ru.brirera.resolver` that extends
 * `RepoResolverHelper`. For each repository interface the generated class gets a private final
 * field, a public getter, and a constructor parameter assigned to that field. The constructor
 * first takes an `ApplicationContext` and passes it to the superclass. Annotated elements that are
 * not interfaces are logged as a warning and left out.
 */
package ru.brirera.resolver.processor;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedOptions;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brirera.resolver.Resolve;

@SupportedAnnotationTypes("ru.brirera.resolver.Resolve")
@SupportedSourceVersion(SourceVersion.RELEASE_17)
@SupportedOptions("debug")
public class AutoRepoProcessor extends AbstractProcessor {
  private static final Logger log = LoggerFactory.getLogger(AutoRepoProcessor.class);

  @Override
  public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
    // Only elements found in the current round are seen, so later rounds see just newly generated
    // sources.
    List<TypeElement> repositories = roundEnv.getElementsAnnotatedWith(Resolve.class).stream()
            .filter(element -> {
              if (element.getKind() != ElementKind.INTERFACE) {
                log.warn("❌ Ошибка: @Resolve можно использовать только на интерфейсах! Пропущено: {}", element);
                return false;
              }
              return true;
            })
            .map(element -> (TypeElement) element)
            .collect(Collectors.toList());

    // Returning false leaves `@Resolve` unclaimed and writes nothing, which is what happens in
    // rounds after the class has been generated.
    if (repositories.isEmpty()) return false;

    generateRepoResolverClass(repositories);
    // Returning true claims `@Resolve`, so other processors are not asked to handle it.
    return true;
  }

  private void generateRepoResolverClass(List<TypeElement> repositories) {
    ClassName superClass = ClassName.get("ru.brirera.resolver", "RepoResolverHelper");

    TypeSpec.Builder classBuilder = TypeSpec.classBuilder("RepoResolver")
            .addModifiers(Modifier.PUBLIC)
            .superclass(superClass)
            .addAnnotation(ClassName.get("org.springframework.stereotype", "Component"));

    // Конструктор с @Autowired
    MethodSpec.Builder constructorBuilder = MethodSpec.constructorBuilder()
            .addModifiers(Modifier.PUBLIC)
            .addAnnotation(ClassName.get("org.springframework.beans.factory.annotation", "Autowired"))
            .addParameter(ClassName.get("org.springframework.context", "ApplicationContext"), "applicationContext")
            .addStatement("super(applicationContext)");

    // Field and getter names come only from the simple name, so two interfaces with the same
    // simple name in different packages map to the same member names.
    for (TypeElement repo : repositories) {
      ClassName repoClass = ClassName.get(repo);
      // For example, "UserRepository" becomes the field "userRepository" and the getter
      // "getUserRepository".
      String fieldName = getSimpleNameLowerCamel(repo.getSimpleName().toString());

      // Поле с аннотацией @Autowired
      FieldSpec field = FieldSpec.builder(repoClass, fieldName, Modifier.PRIVATE, Modifier.FINAL)
              .addAnnotation(ClassName.get("org.springframework.beans.factory.annotation", "Autowired"))
              .build();

      // Геттер
      MethodSpec getter = MethodSpec.methodBuilder("get" + capitalize(fieldName))
              .addModifiers(Modifier.PUBLIC)
              .returns(repoClass)
              .addStatement("return this.$N", fieldName)
              .build();

      // Поле представляет constructor parameter (без атрибутов аннотаций)
      constructorBuilder.addParameter(repoClass, fieldName);
      // Parameters follow the list order after `applicationContext`, and each is assigned to the
      // field of the same name.
      constructorBuilder.addStatement("this.$N = $N", fieldName, fieldName);

      // Добавляем в класс
      classBuilder.addField(field);
      classBuilder.addMethod(getter);
    }

    // The constructor is built only after the loop because every repository appends a parameter
    // and an assignment to it.
    classBuilder.addMethod(constructorBuilder.build());

    JavaFile javaFile = JavaFile.builder("ru.brirera.resolver", classBuilder.build()).build();
    try {
      // The `Filer` refuses to create the same file twice in one compilation, so a second
      // generation attempt lands in the catch block.
      javaFile.writeTo(processingEnv.getFiler());
      log.info("✅ Успешно сгенерирован класс RepoResolver.");
    } catch (IOException e) {
      // Only logged, so compilation continues without a `RepoResolver` class.
      log.error("❌ Ошибка при генерации класса RepoResolver: {}", e.getMessage(), e);
    }
  }

  /**
   * Assumes a non-empty name, which a declared interface's simple name always is.
   */
  private String getSimpleNameLowerCamel(String name) {
    return Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }

  /**
   * Turns the lowercased field name back into an upper-case start for the getter name.
   */
  private String capitalize(String str) {
    return Character.toUpperCase(str.charAt(0)) + str.substring(1);
  }
}
